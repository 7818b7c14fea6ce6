package com.melnevo.service.ai.review.benchmark;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collection;
import java.util.DoubleSummaryStatistics;

import org.solmerio.lib.commons.math.MathUtils;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Summary statistics of a list of numbers.
 */
@NullMarked
public record DistributionStatistics(
		@JsonProperty double average,
		@JsonProperty double median,
		@JsonProperty double min,
		@JsonProperty double max,
		@JsonProperty double percentile25,
		@JsonProperty double percentile75,
		@JsonProperty long sampleCount) {

	/**
	 * Computes the statistics from the given values, or {@code null} if there are no values.
	 */
	public static @Nullable DistributionStatistics fromValues(Collection<? extends Number> values) {
		// Null rather than zeros, so "no runs" stays distinct from runs with zero values.
		if (values.isEmpty()) {
			return null;
		}
		// Average, min and max come from one pass; median and quartiles are computed separately.
		DoubleSummaryStatistics summary = values.stream().mapToDouble(Number::doubleValue).summaryStatistics();
		return new DistributionStatistics(summary.getAverage(), MathUtils.median(values), summary.getMin(),
				summary.getMax(), MathUtils.percentile25(values), MathUtils.percentile75(values), values.size());
	}
}
