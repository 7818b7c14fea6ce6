/*
 * Adds indexed reading to the read-only collection view, forwarding each call to the wrapped list
 * and throwing UnsupportedOperationException from each positional change. List iterators and
 * sublists come back as read-only views still backed by the same list.
 */
package org.solmerio.lib.commons.collections;

import java.io.Serial;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.ListIterator;
import java.util.function.UnaryOperator;

import com.fasterxml.jackson.annotation.JsonCreator;

/**
 * A read-only view of a list.
 *
 * @param <E>
 *            type of the elements
 */
public class UnmodifiableList<E> extends UnmodifiableCollection<E> implements List<E> {

	@Serial
	private static final long serialVersionUID = 1L;

	/** The wrapped list. */
	private final List<E> list;

	/** Constructor. */
	@JsonCreator(mode = JsonCreator.Mode.DELEGATING)
	@SuppressWarnings("unchecked")
	public UnmodifiableList(List<? extends E> list) {
		super(list);
		// This is kept beside the inherited field because that one is typed Collection and cannot
		// reach the List methods; super has already rejected null.
		this.list = (List<E>) list;
	}

	/** Returns a read-only view of the list. */
	public static <E> UnmodifiableList<E> of(List<? extends E> list) {
		return new UnmodifiableList<>(list);
	}

	/** {@inheritDoc} */
	@Override
	public E get(int index) {
		return list.get(index);
	}

	/** {@inheritDoc} */
	@Override
	public int indexOf(Object o) {
		return list.indexOf(o);
	}

	/** {@inheritDoc} */
	@Override
	public int lastIndexOf(Object o) {
		return list.lastIndexOf(o);
	}

	/** {@inheritDoc} */
	@Override
	public ListIterator<E> listIterator() {
		return listIterator(0);
	}

	/** {@inheritDoc} */
	@Override
	public ListIterator<E> listIterator(int index) {
		// The list iterator comes from the JDK's unmodifiable wrapper, so its set, add and remove
		// throw as well.
		return Collections.unmodifiableList(list).listIterator(index);
	}

	/** {@inheritDoc} */
	@Override
	public UnmodifiableList<E> subList(int fromIndex, int toIndex) {
		// The sublist is backed by the wrapped list, so changes to that list show in it, while it
		// too rejects changes.
		return new UnmodifiableList<>(list.subList(fromIndex, toIndex));
	}

	/** Not supported. */
	@Override
	public void add(int index, E element) {
		throw new UnsupportedOperationException();
	}

	/** Not supported. */
	@Override
	public boolean addAll(int index, Collection<? extends E> c) {
		throw new UnsupportedOperationException();
	}

	/** Not supported. */
	@Override
	public E remove(int index) {
		throw new UnsupportedOperationException();
	}

	/** Not supported. */
	@Override
	public E set(int index, E element) {
		throw new UnsupportedOperationException();
	}

	/** Not supported. */
	@Override
	public void replaceAll(UnaryOperator<E> operator) {
		throw new UnsupportedOperationException();
	}

	/** Not supported. */
	@Override
	public void sort(Comparator<? super E> c) {
		throw new UnsupportedOperationException();
	}
}
