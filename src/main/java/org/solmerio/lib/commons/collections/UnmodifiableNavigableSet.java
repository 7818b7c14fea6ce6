/*
 * Adds the navigation queries of a navigable set to the read-only sorted set view. Lookups are
 * forwarded to the wrapped set, and every derived set or iterator is wrapped again so that it
 * stays read-only.
 */
package org.solmerio.lib.commons.collections;

import java.io.Serial;
import java.util.Iterator;
import java.util.NavigableSet;

import org.jspecify.annotations.Nullable;

/**
 * A read-only view of a navigable set.
 *
 * @param <E>
 *            type of the elements
 */
public class UnmodifiableNavigableSet<E> extends UnmodifiableSortedSet<E> implements NavigableSet<E> {

	@Serial
	private static final long serialVersionUID = 1L;

	/** The wrapped set. */
	private final NavigableSet<E> set;

	/** Constructor. */
	public UnmodifiableNavigableSet(NavigableSet<E> set) {
		super(set);
		// This is kept in its own field because the navigation methods need the NavigableSet type.
		this.set = set;
	}

	/** {@inheritDoc} */
	@Override
	public @Nullable E lower(E e) {
		// These four return null when no element qualifies; e.g. in {1, 3, 5}, lower(1) is null,
		// floor(4) is 3, ceiling(4) is 5 and higher(5) is null.
		return set.lower(e);
	}

	/** {@inheritDoc} */
	@Override
	public @Nullable E floor(E e) {
		return set.floor(e);
	}

	/** {@inheritDoc} */
	@Override
	public @Nullable E ceiling(E e) {
		return set.ceiling(e);
	}

	/** {@inheritDoc} */
	@Override
	public @Nullable E higher(E e) {
		return set.higher(e);
	}

	/** Not supported. */
	@Override
	public E pollFirst() {
		// Polling removes the element, so both poll methods throw.
		throw new UnsupportedOperationException();
	}

	/** Not supported. */
	@Override
	public E pollLast() {
		throw new UnsupportedOperationException();
	}

	/** {@inheritDoc} */
	@Override
	public UnmodifiableNavigableSet<E> descendingSet() {
		// Derived sets are backed by the wrapped set, so changes to it show through them, and each
		// is wrapped again so none of them accepts changes.
		return new UnmodifiableNavigableSet<>(set.descendingSet());
	}

	/** {@inheritDoc} */
	@Override
	public Iterator<E> descendingIterator() {
		return new UnmodifiableIterator<>(set.descendingIterator());
	}

	/** {@inheritDoc} */
	@Override
	public UnmodifiableNavigableSet<E> subSet(E fromElement, boolean fromInclusive, E toElement,
			boolean toInclusive) {
		return new UnmodifiableNavigableSet<>(set.subSet(fromElement, fromInclusive, toElement, toInclusive));
	}

	/** {@inheritDoc} */
	@Override
	public UnmodifiableNavigableSet<E> headSet(E toElement, boolean inclusive) {
		return new UnmodifiableNavigableSet<>(set.headSet(toElement, inclusive));
	}

	/** {@inheritDoc} */
	@Override
	public UnmodifiableNavigableSet<E> tailSet(E fromElement, boolean inclusive) {
		return new UnmodifiableNavigableSet<>(set.tailSet(fromElement, inclusive));
	}
}
