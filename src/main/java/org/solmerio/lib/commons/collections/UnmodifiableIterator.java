package org.solmerio.lib.commons.collections;

import java.util.Iterator;

/**
 * An iterator that does not support {@link #remove()}.
 *
 * @param <E>
 *            type of the elements
 */
public class UnmodifiableIterator<E> implements Iterator<E> {

	/** The wrapped iterator. */
	private final Iterator<? extends E> iterator;

	/** Constructor. */
	public UnmodifiableIterator(Iterator<? extends E> iterator) {
		this.iterator = iterator;
	}

	/** {@inheritDoc} */
	@Override
	public boolean hasNext() {
		return iterator.hasNext();
	}

	/** {@inheritDoc} */
	@Override
	public E next() {
		return iterator.next();
	}
}
