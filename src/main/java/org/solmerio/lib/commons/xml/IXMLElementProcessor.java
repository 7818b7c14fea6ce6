package org.solmerio.lib.commons.xml;

/**
 * Processes child elements of one kind while an {@link XMLReader} visits them.
 *
 * @param <E>
 *            the enum of the element names.
 * @param <X>
 *            the exception processing may throw.
 */
public interface IXMLElementProcessor<E extends Enum<E>, X extends Exception> {

	/** Returns the kind of element this processor handles. */
	E getTargetElement();

	/** Processes the element that is the reader's current element. */
	void process() throws X;
}
