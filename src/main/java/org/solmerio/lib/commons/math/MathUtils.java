package org.solmerio.lib.commons.math;

import java.util.Collection;
import java.util.List;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Utility methods for numbers. The aggregations of an empty collection are NaN, their sum 0. */
public final class MathUtils {

	private MathUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns the value constrained to the range from the lower to the upper bound (lower wins on conflict). */
	public static int constrainValue(int value, int lower, int upper) {
		return Math.max(lower, Math.min(upper, value));
	}

	/** Returns the sum of the values. */
	public static double sum(Collection<? extends Number> values) {
		double sum = 0;
		for (Number value : values) {
			sum += value.doubleValue();
		}
		return sum;
	}

	/** Returns the minimum of the values. */
	public static double min(Collection<? extends Number> values) {
		return values.stream().mapToDouble(Number::doubleValue).min().orElse(Double.NaN);
	}

	/** Returns the maximum of the values. */
	public static double max(Collection<? extends Number> values) {
		return values.stream().mapToDouble(Number::doubleValue).max().orElse(Double.NaN);
	}

	/** Returns the arithmetic mean of the values. */
	public static double mean(Collection<? extends Number> values) {
		if (values.isEmpty()) {
			return Double.NaN;
		}
		return sum(values) / values.size();
	}

	/** Returns the median of the values (the mean of the two middle values for an even count). */
	public static double median(Collection<? extends Number> values) {
		return percentile(values, 50);
	}

	/** Returns the first quartile of the values. */
	public static double percentile25(Collection<? extends Number> values) {
		return percentile(values, 25);
	}

	/** Returns the third quartile of the values. */
	public static double percentile75(Collection<? extends Number> values) {
		return percentile(values, 75);
	}

	/** Returns the percentile, interpolating linearly between the two nearest ranks. */
	private static double percentile(Collection<? extends Number> values, double percent) {
		if (values.isEmpty()) {
			return Double.NaN;
		}
		List<Double> sorted = values.stream().map(Number::doubleValue).sorted().toList();
		double rank = percent / 100 * (sorted.size() - 1);
		int lowerIndex = (int) Math.floor(rank);
		int upperIndex = (int) Math.ceil(rank);
		return sorted.get(lowerIndex) + (rank - lowerIndex) * (sorted.get(upperIndex) - sorted.get(lowerIndex));
	}
}
