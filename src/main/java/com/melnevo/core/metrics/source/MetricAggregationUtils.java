package com.melnevo.core.metrics.source;

import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry.EAggregation;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.math.MathUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.jspecify.annotations.Nullable;

/**
 * Utility class providing metric source related aggregation methods.
 */
public final class MetricAggregationUtils {

	private MetricAggregationUtils() {
		// utility class
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Aggregates a list of values by combining them using the aggregation method stored in the schema entry.
	 *
	 * @param values      all values to be merged.
	 * @param schemaEntry the schema entry defining the aggregation method and type.
	 * @return the merged value.
	 */
	public static @Nullable Object aggregateByValueType(List<?> values, MetricDirectorySchemaEntry schemaEntry) {
		EAggregation aggregation = schemaEntry.getAggregation();
		// NONE means the metric is not aggregated at all, whatever its type.
		if (aggregation == EAggregation.NONE) {
			return null;
		}

		return switch (schemaEntry.getValueType()) {
			// Values of the wrong type, including nulls, are dropped before aggregating, and an
			// empty result yields null rather than calling the aggregation.
			case ASSESSMENT -> aggregateIfAny(valuesOfType(values, Assessment.class), Assessment::aggregate);
			case COUNTER_SET -> aggregateIfAny(counterSetsOf(values), MetricAggregationUtils::aggregateCounterSet);
			case TIMESTAMP, DATE_ONLY ->
					aggregateIfAny(valuesOfType(values, Long.class), l -> aggregateTimestamp(l, aggregation));
			case NUMERIC -> aggregateIfAny(valuesOfType(values, Number.class),
					n -> aggregateDouble(n, aggregation));
			// remaining (string-valued) types
			default -> aggregateIfAny(valuesOfType(values, String.class), MetricAggregationUtils::aggregateStrings);
		};
	}

	/**
	 * Computes the average of the given weighted values, weighting each value by its associated source lines of code.
	 * Values whose SLOC is not available or is not positive are excluded from the weighted average computation. If the
	 * total SLOC is not positive, then the average is calculated using the regular method.
	 *
	 * @param metricValues List represents a collection of metric values, each associated with their corresponding
	 *                     source lines of code (SLOC) values.
	 * @return The weighted average, a regular average when the total SLOC is 0, or null if no values are provided.
	 */
	public static @Nullable Double averageWeightedBySourceLinesOfCode(
			List<SourceLinesOfCodeWeightedValue> metricValues) {
		if (metricValues.isEmpty()) {
			return null;
		}

		double weightedSum = 0.0;
		double totalSourceLinesOfCode = 0.0;
		for (SourceLinesOfCodeWeightedValue weightedValue : metricValues) {
			Double sourceLinesOfCode = weightedValue.sourceLinesOfCode();
			// Written as a negated comparison so that only SLOC strictly above zero takes part.
			if (sourceLinesOfCode != null && !(sourceLinesOfCode <= 0)) {
				weightedSum += weightedValue.value() * sourceLinesOfCode;
				totalSourceLinesOfCode += sourceLinesOfCode;
			}
		}

		if (totalSourceLinesOfCode > 0) {
			return weightedSum / totalSourceLinesOfCode;
		}

		//Fallback to normal average
		return MathUtils.mean(CollectionUtils.map(metricValues, SourceLinesOfCodeWeightedValue::value));
	}

	/** Combines the values based on the aggregation. */
	static Double aggregateDouble(List<? extends Number> values, EAggregation aggregation) {
		return switch (aggregation) {
			case SUM -> MathUtils.sum(values);
			case MIN -> MathUtils.min(values);
			case MAX -> MathUtils.max(values);
			// Numeric metrics support only SUM, MIN and MAX; any other aggregation reaching here
			// is a schema error.
			default -> throw new AssertionError("Unsupported aggregation: " + aggregation);
		};
	}

	/** Combines the counter sets by adding their counts. */
	public static <T> CounterSet<T> aggregateCounterSet(List<CounterSet<T>> counters) {
		CounterSet<T> result = new CounterSet<>();
		for (CounterSet<T> counter : counters) {
			result.add(counter);
		}

		return result;
	}

	/** Selects the min or max based on the aggregation. */
	private static Long aggregateTimestamp(List<Long> values, EAggregation aggregation) {
		return switch (aggregation) {
			case MIN -> Collections.min(values);
			case MAX -> Collections.max(values);
			default -> throw new AssertionError("Unsupported aggregation: " + aggregation);
		};
	}

	/**
	 * Combines multiple {@link String} values into one. The strings are split by ',' and a distinct list of trimmed
	 * results is recombined sorted by ',' again.
	 */
	static String aggregateStrings(List<String> values) {
		// Example: ["b, a", "a,,c"] yields "a, b, c"; empty parts are dropped. Note the result is
		// joined with ", " while the input is split on ",".
		return values.stream()
				.map(v -> v.split(","))
				.flatMap(Arrays::stream)
				.map(String::trim)
				.filter(Predicate.not(String::isEmpty))
				.distinct()
				.sorted()
				.collect(Collectors.joining(", "));
	}

	/**
	 * Casts and filters the values to only contain the given class type. Prevents {@link ClassCastException}
	 * in {@link #aggregateByValueType(List, MetricDirectorySchemaEntry)}.
	 */
	@SuppressWarnings("unchecked") // checked
	private static <T> List<T> valuesOfType(List<?> values, Class<T> clazz) {
		for (var value : values) {
			// The common case where all values match returns the input list without copying; a
			// copy is made only on the first mismatch.
			if (!clazz.isInstance(value)) {
				// The filtered copy is immutable, as is the input when returned unchanged, so
				// callers must not modify the result.
				return values.stream().filter(clazz::isInstance).map(clazz::cast).toList();
			}
		}
		// All values match, so no copy is needed
		return (List<T>) values;
	}

	@SuppressWarnings("unchecked") // checked
	private static List<CounterSet<Object>> counterSetsOf(List<?> values) {
		return (List<CounterSet<Object>>) (List<?>) valuesOfType(values, CounterSet.class);
	}

	private static <T, R> @Nullable R aggregateIfAny(List<T> values, Function<List<T>, R> aggregation) {
		if (values.isEmpty()) {
			return null;
		}
		return aggregation.apply(values);
	}

	/**
	 * Represents a value associated with the source lines of code (SLOC).
	 *
	 * @param value           The actual numeric value.
	 * @param sourceLinesOfCode The associated source lines of code (SLOC), which may be {@code null} if unavailable.
	 */
	public record SourceLinesOfCodeWeightedValue(double value, @Nullable Double sourceLinesOfCode) {}

}
