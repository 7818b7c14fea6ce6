/*
 * Wraps any collection in a view that forwards every reading call to it and throws
 * UnsupportedOperationException from each changing call. The wrapped collection is held by
 * reference, so later changes made through it show in the view; subclasses reach it through the
 * protected field to forward their own reading calls.
 */
package org.solmerio.lib.commons.collections;

import java.io.Serial;
import java.io.Serializable;
import java.util.Collection;
import java.util.function.IntFunction;
import java.util.function.Predicate;

import org.jspecify.annotations.Nullable;

/**
 * A read-only view of a collection: all changing methods throw {@link UnsupportedOperationException}.
 *
 * @param <E>
 *            type of the elements
 */
public class UnmodifiableCollection<E> implements Collection<E>, Serializable {

	@Serial
	private static final long serialVersionUID = 1L;

	/** The wrapped collection. */
	protected final Collection<E> collection;

	/** Constructor. */
	@SuppressWarnings("unchecked")
	public UnmodifiableCollection(Collection<? extends E> collection) {
		// A null collection is rejected here, so no forwarding method needs its own null check.
		if (collection == null) {
			throw new IllegalArgumentException("Underlying collection may not be null");
		}
		// The unchecked cast only widens how elements are typed; no method here inserts elements,
		// so every element read back came from the wrapped collection.
		this.collection = (Collection<E>) collection;
	}

	/** {@inheritDoc} */
	@Override
	public int size() {
		return collection.size();
	}

	/** {@inheritDoc} */
	@Override
	public boolean isEmpty() {
		return collection.isEmpty();
	}

	/** {@inheritDoc} */
	@Override
	public boolean contains(Object o) {
		return collection.contains(o);
	}

	/** {@inheritDoc} */
	@Override
	public boolean containsAll(Collection<?> c) {
		return collection.containsAll(c);
	}

	/** {@inheritDoc} */
	@Override
	public UnmodifiableIterator<E> iterator() {
		// The wrapper does not override remove, so the Iterator default remove throws instead of
		// removing from the wrapped collection.
		return new UnmodifiableIterator<>(collection.iterator());
	}

	/** {@inheritDoc} */
	@Override
	public Object[] toArray() {
		return collection.toArray();
	}

	/** {@inheritDoc} */
	@Override
	public <T> T[] toArray(T[] a) {
		return collection.toArray(a);
	}

	/** {@inheritDoc} */
	@Override
	public <T> T[] toArray(IntFunction<T[]> generator) {
		return collection.toArray(generator);
	}

	/** Not supported. */
	@Override
	public boolean add(E e) {
		throw new UnsupportedOperationException();
	}

	/** Not supported. */
	@Override
	public boolean addAll(Collection<? extends E> c) {
		throw new UnsupportedOperationException();
	}

	/** Not supported. */
	@Override
	public boolean remove(Object o) {
		throw new UnsupportedOperationException();
	}

	/** Not supported. */
	@Override
	public boolean removeAll(Collection<?> c) {
		throw new UnsupportedOperationException();
	}

	/** Not supported. */
	@Override
	public boolean removeIf(Predicate<? super E> filter) {
		// This throws even when no element matches, where the Collection default would return
		// false.
		throw new UnsupportedOperationException();
	}

	/** Not supported. */
	@Override
	public boolean retainAll(Collection<?> c) {
		throw new UnsupportedOperationException();
	}

	/** Not supported. */
	@Override
	public void clear() {
		throw new UnsupportedOperationException();
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(@Nullable Object o) {
		// Another view is unwrapped, so two views of equal collections are equal; any other object
		// is judged by the wrapped collection's own equals, so a view of a list equals an equal
		// plain list.
		return o == this || collection.equals(o instanceof UnmodifiableCollection<?> other ? other.collection : o);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return collection.hashCode();
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return collection.toString();
	}
}
