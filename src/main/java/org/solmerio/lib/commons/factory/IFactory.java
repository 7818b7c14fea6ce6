package org.solmerio.lib.commons.factory;

/**
 * Creates new objects.
 *
 * @param <T>
 *            the type of the created objects
 * @param <E>
 *            the exception thrown on failure
 */
@FunctionalInterface
public interface IFactory<T, E extends Exception> {

	/** Creates a new object. */
	T create() throws E;
}
