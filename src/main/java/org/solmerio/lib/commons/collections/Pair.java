package org.solmerio.lib.commons.collections;

import java.io.Serial;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A pair of two values that can be changed.
 *
 * @param <S>
 *            type of the first value
 * @param <T>
 *            type of the second value
 */
public class Pair<S, T> extends ImmutablePair<S, T> {

	@Serial
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	@JsonCreator
	public Pair(@JsonProperty("first") S first, @JsonProperty("second") T second) {
		super(first, second);
	}

	/** Copy constructor. */
	public Pair(ImmutablePair<? extends S, ? extends T> other) {
		super(other);
	}

	/** Creates a pair (type inference helper). */
	public static <S, T> Pair<S, T> createPair(S first, T second) {
		return new Pair<>(first, second);
	}

	/** Sets the first value. */
	public void setFirst(S first) {
		this.first = first;
	}

	/** Sets the second value. */
	public void setSecond(T second) {
		this.second = second;
	}
}
