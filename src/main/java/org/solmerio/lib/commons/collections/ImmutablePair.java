package org.solmerio.lib.commons.collections;

import java.io.Serial;
import java.io.Serializable;
import java.util.Comparator;
import java.util.Objects;

import org.jspecify.annotations.Nullable;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A pair of two values that cannot be changed through this type.
 *
 * @param <S>
 *            type of the first value
 * @param <T>
 *            type of the second value
 */
public class ImmutablePair<S, T> implements Serializable, Comparable<ImmutablePair<S, T>> {

	@Serial
	private static final long serialVersionUID = 1L;

	/** The first value. */
	@JsonProperty("first")
	protected S first;

	/** The second value. */
	@JsonProperty("second")
	protected T second;

	/** Constructor. */
	@JsonCreator
	public ImmutablePair(@JsonProperty("first") S first, @JsonProperty("second") T second) {
		this.first = first;
		this.second = second;
	}

	/** Copy constructor. */
	public ImmutablePair(ImmutablePair<? extends S, ? extends T> other) {
		this(other.first, other.second);
	}

	/** Returns the first value. */
	public S getFirst() {
		return first;
	}

	/** Returns the second value. */
	public T getSecond() {
		return second;
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(@Nullable Object other) {
		if (this == other) {
			return true;
		}
		if (!(other instanceof ImmutablePair<?, ?> pair)) {
			return false;
		}
		return Objects.equals(first, pair.first) && Objects.equals(second, pair.second);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return 31 * Objects.hashCode(first) + Objects.hashCode(second);
	}

	/**
	 * Compares by the first, then by the second value (nulls first). Both values must be {@link Comparable}.
	 */
	@Override
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public int compareTo(ImmutablePair<S, T> other) {
		Comparator<Object> valueOrder = Comparator.nullsFirst((a, b) -> ((Comparable) a).compareTo(b));
		int result = valueOrder.compare(first, other.first);
		if (result != 0) {
			return result;
		}
		return valueOrder.compare(second, other.second);
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return "(" + first + "," + second + ")";
	}
}
