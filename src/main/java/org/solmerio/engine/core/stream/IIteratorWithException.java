package org.solmerio.engine.core.stream;

import java.util.Iterator;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.function.RunnableWithException;

/**
 * An iterator whose operations may throw a checked exception and which holds resources that are
 * released by {@link #close()}.
 */
public interface IIteratorWithException<T, E extends Exception> extends AutoCloseable {

	/** Whether there is a further element. */
	boolean hasNext() throws E;

	/** Returns the next element; fails with {@link java.util.NoSuchElementException} if there is none. */
	T next() throws E;

	/** Releases the resources of this iterator. */
	@Override
	void close() throws E;

	/**
	 * Returns an iterator over the elements of the plain iterator; closing it runs the given action (if any).
	 */
	static <T, E extends Exception> IIteratorWithException<T, E> ofIterator(Iterator<? extends T> iterator,
			@Nullable RunnableWithException<? extends E> onClose) {
		return new IIteratorWithException<>() {

			@Override
			public boolean hasNext() {
				return iterator.hasNext();
			}

			@Override
			public T next() {
				return iterator.next();
			}

			@Override
			public void close() throws E {
				if (onClose != null) {
					onClose.run();
				}
			}
		};
	}
}
