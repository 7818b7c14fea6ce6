/*
 * Gives read-only access to a sorted set: the superclass handles the plain set operations, and
 * this class keeps a typed reference for the sorted ones. Each range view comes back wrapped in a
 * new instance.
 */
package org.solmerio.lib.commons.collections;

import java.io.Serial;
import java.util.Comparator;
import java.util.SortedSet;

/**
 * A read-only view of a sorted set.
 *
 * @param <E>
 *            type of the elements
 */
public class UnmodifiableSortedSet<E> extends UnmodifiableSet<E> implements SortedSet<E> {

	@Serial
	private static final long serialVersionUID = 1L;

	/** The wrapped set. */
	private final SortedSet<E> set;

	/** Constructor. */
	public UnmodifiableSortedSet(SortedSet<E> set) {
		super(set);
		// Kept as a SortedSet because the superclass receives it only as a Set.
		this.set = set;
	}

	/** {@inheritDoc} */
	@Override
	public Comparator<? super E> comparator() {
		return set.comparator();
	}

	/** {@inheritDoc} */
	@Override
	public UnmodifiableSortedSet<E> subSet(E fromElement, E toElement) {
		// The view stays backed by the same set but is wrapped again.
		return new UnmodifiableSortedSet<>(set.subSet(fromElement, toElement));
	}

	/** {@inheritDoc} */
	@Override
	public UnmodifiableSortedSet<E> headSet(E toElement) {
		return new UnmodifiableSortedSet<>(set.headSet(toElement));
	}

	/** {@inheritDoc} */
	@Override
	public UnmodifiableSortedSet<E> tailSet(E fromElement) {
		return new UnmodifiableSortedSet<>(set.tailSet(fromElement));
	}

	/** {@inheritDoc} */
	@Override
	public E first() {
		// On an empty set this throws NoSuchElementException, as SortedSet specifies.
		return set.first();
	}

	/** {@inheritDoc} */
	@Override
	public E last() {
		return set.last();
	}
}
