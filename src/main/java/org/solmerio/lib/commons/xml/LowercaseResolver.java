package org.solmerio.lib.commons.xml;

import java.util.Locale;

/**
 * Maps the enum constants naming XML elements and attributes to their names in XML: the lower-case constant names,
 * with underscores written as dashes.
 *
 * @param <A>
 *            the enum of the attribute names.
 */
public class LowercaseResolver<A extends Enum<A>> {

	/** The enum of the attribute names. */
	private final Class<A> attributeClass;

	/** Constructor. */
	public LowercaseResolver(Class<A> attributeClass) {
		this.attributeClass = attributeClass;
	}

	/** Returns the XML name of the element. */
	public String resolveElementName(Enum<?> element) {
		return toXmlName(element);
	}

	/** Returns the XML name of the attribute. */
	public String resolveAttributeName(A attribute) {
		return toXmlName(attributeClass.cast(attribute));
	}

	private static String toXmlName(Enum<?> constant) {
		return constant.name().toLowerCase(Locale.ROOT).replace('_', '-');
	}
}
