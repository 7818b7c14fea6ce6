package org.solmerio.lib.commons.collections;

import java.io.Serial;
import java.util.Set;

import com.fasterxml.jackson.annotation.JsonCreator;

/**
 * A read-only view of a set.
 *
 * @param <E>
 *            type of the elements
 */
public class UnmodifiableSet<E> extends UnmodifiableCollection<E> implements Set<E> {

	@Serial
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	@JsonCreator(mode = JsonCreator.Mode.DELEGATING)
	public UnmodifiableSet(Set<? extends E> set) {
		super(set);
	}

	/** Returns a read-only view of the set. */
	public static <E> UnmodifiableSet<E> of(Set<? extends E> set) {
		return new UnmodifiableSet<>(set);
	}
}
