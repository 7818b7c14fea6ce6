package org.solmerio.lib.commons.collections;

import java.io.Serial;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * A one-to-one map between first and second values that can be looked up in both directions. Putting a
 * pair removes earlier pairs with the same first or second value.
 *
 * @param <S>
 *            type of the first values
 * @param <T>
 *            type of the second values
 */
public class BidirectionalMap<S, T> implements Serializable {

	@Serial
	private static final long serialVersionUID = 1L;

	/** Second values by first value. */
	private final Map<S, T> firstToSecond = new HashMap<>();

	/** First values by second value. */
	private final Map<T, S> secondToFirst = new HashMap<>();

	/** Stores the pair, replacing pairs that share its first or second value. */
	public void put(S first, T second) {
		T oldSecond = firstToSecond.remove(first);
		if (oldSecond != null) {
			secondToFirst.remove(oldSecond);
		}
		S oldFirst = secondToFirst.remove(second);
		if (oldFirst != null) {
			firstToSecond.remove(oldFirst);
		}
		firstToSecond.put(first, second);
		secondToFirst.put(second, first);
	}

	/** Returns the second value paired with the first value, or {@code null}. */
	public @Nullable T getSecond(S first) {
		return firstToSecond.get(first);
	}

	/** Returns the first value paired with the second value, or {@code null}. */
	public @Nullable S getFirst(T second) {
		return secondToFirst.get(second);
	}

	/** Returns whether the first value is contained. */
	public boolean containsFirst(S first) {
		return firstToSecond.containsKey(first);
	}

	/** Returns whether the second value is contained. */
	public boolean containsSecond(T second) {
		return secondToFirst.containsKey(second);
	}

	/** Returns the first values (a live view). */
	public Set<S> getFirstSet() {
		return firstToSecond.keySet();
	}

	/** Returns the number of pairs. */
	public int size() {
		return firstToSecond.size();
	}

	/** Returns whether there are no pairs. */
	public boolean isEmpty() {
		return firstToSecond.isEmpty();
	}

	/** Removes all pairs. */
	public void clear() {
		firstToSecond.clear();
		secondToFirst.clear();
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return firstToSecond.toString();
	}
}
