package org.solmerio.lib.commons.collections;

import java.io.Serial;
import java.io.Serializable;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Iterator;

/**
 * A set that compares its elements by identity ({@code ==}) instead of {@code equals}.
 *
 * @param <E>
 *            type of the elements
 */
public class IdentityHashSet<E> extends AbstractSet<E> implements Serializable {

	@Serial
	private static final long serialVersionUID = 1L;

	/** The elements as keys. */
	private final IdentityHashMap<E, Boolean> map = new IdentityHashMap<>();

	/** Constructor. */
	public IdentityHashSet() {
		// empty
	}

	/** Creates a set of the elements of the collection. */
	public IdentityHashSet(Collection<? extends E> elements) {
		addAll(elements);
	}

	/** {@inheritDoc} */
	@Override
	public boolean add(E element) {
		return map.put(element, Boolean.TRUE) == null;
	}

	/** {@inheritDoc} */
	@Override
	public boolean contains(Object element) {
		return map.containsKey(element);
	}

	/** {@inheritDoc} */
	@Override
	public boolean remove(Object element) {
		return map.remove(element) != null;
	}

	/** {@inheritDoc} */
	@Override
	public void clear() {
		map.clear();
	}

	/** {@inheritDoc} */
	@Override
	public Iterator<E> iterator() {
		return map.keySet().iterator();
	}

	/** {@inheritDoc} */
	@Override
	public int size() {
		return map.size();
	}
}
