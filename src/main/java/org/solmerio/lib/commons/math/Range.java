package org.solmerio.lib.commons.math;

import java.io.Serial;
import java.io.Serializable;
import java.util.Objects;

import org.jspecify.annotations.Nullable;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/** A range of numbers between a lower and an upper bound, each of which may be included or not. */
public final class Range implements Serializable {

	@Serial
	private static final long serialVersionUID = 1L;

	/** The lower bound. */
	@JsonProperty("lower")
	private final double lower;

	/** Whether the lower bound belongs to the range. */
	@JsonProperty("lowerIncluded")
	private final boolean lowerIncluded;

	/** The upper bound. */
	@JsonProperty("upper")
	private final double upper;

	/** Whether the upper bound belongs to the range. */
	@JsonProperty("upperIncluded")
	private final boolean upperIncluded;

	/** Creates a range that includes both bounds. */
	public Range(double lower, double upper) {
		this(lower, true, upper, true);
	}

	/** Constructor. */
	@JsonCreator
	public Range(@JsonProperty("lower") double lower, @JsonProperty("lowerIncluded") boolean lowerIncluded,
			@JsonProperty("upper") double upper, @JsonProperty("upperIncluded") boolean upperIncluded) {
		this.lower = lower;
		this.lowerIncluded = lowerIncluded;
		this.upper = upper;
		this.upperIncluded = upperIncluded;
	}

	/** Returns the lower bound. */
	public double getLower() {
		return lower;
	}

	/** Returns the upper bound. */
	public double getUpper() {
		return upper;
	}

	/** Returns whether the range contains no number. */
	public boolean isEmpty() {
		return lower > upper || lower == upper && !(lowerIncluded && upperIncluded);
	}

	/** Returns whether the value lies in the range. */
	public boolean contains(double value) {
		return (value > lower || lowerIncluded && value == lower) && (value < upper || upperIncluded && value == upper);
	}

	/** Returns whether the other range lies completely in this one. */
	public boolean contains(Range other) {
		if (other.isEmpty()) {
			return true;
		}
		boolean lowerOk = other.lower > lower || other.lower == lower && (lowerIncluded || !other.lowerIncluded);
		boolean upperOk = other.upper < upper || other.upper == upper && (upperIncluded || !other.upperIncluded);
		return lowerOk && upperOk;
	}

	/** Returns the smallest range that contains both ranges. */
	public Range union(Range other) {
		if (other.isEmpty()) {
			return this;
		}
		if (isEmpty()) {
			return other;
		}
		double newLower = Math.min(lower, other.lower);
		boolean newLowerIncluded = lower == other.lower ? lowerIncluded || other.lowerIncluded
				: newLower == lower ? lowerIncluded : other.lowerIncluded;
		double newUpper = Math.max(upper, other.upper);
		boolean newUpperIncluded = upper == other.upper ? upperIncluded || other.upperIncluded
				: newUpper == upper ? upperIncluded : other.upperIncluded;
		return new Range(newLower, newLowerIncluded, newUpper, newUpperIncluded);
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(@Nullable Object other) {
		return other instanceof Range range && lower == range.lower && upper == range.upper
				&& lowerIncluded == range.lowerIncluded && upperIncluded == range.upperIncluded;
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return Objects.hash(lower, lowerIncluded, upper, upperIncluded);
	}

	/** Returns the range in interval notation, e.g. {@code [0.0;10.0)}. */
	@Override
	public String toString() {
		return (lowerIncluded ? "[" : "(") + lower + ";" + upper + (upperIncluded ? "]" : ")");
	}
}
