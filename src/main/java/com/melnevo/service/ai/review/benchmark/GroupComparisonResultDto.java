package com.melnevo.service.ai.review.benchmark;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * The comparison result of one group.
 *
 * @param runCount             the number of review runs the group was measured on
 * @param runtimeMillis        the distribution of the full runtimes of the runs in milliseconds, or {@code null} if
 *                             there were no runs
 * @param cost                 the distribution of the combined reported costs of the runs, or {@code null} if there
 *                             were no runs
 * @param commentCount         the distribution of the number of comments reported per run, or {@code null} if there
 *                             were no runs
 * @param precision            the precision of the group's findings, or {@code null} if it cannot be computed
 * @param recall               the recall of the group, or {@code null} if recall is not available (only in
 *                             {@linkplain com.melnevo.service.ai.review.benchmark.EBenchmarkComparisonMode#SHARED_RUNS shared runs})
 * @param f1Score              the harmonic mean of precision and recall, or {@code null} if it cannot be computed
 * @param positiveFindingCount the number of positively rated findings in the group's runs
 * @param ratedFindingCount    the number of rated findings in the group's runs
 * @param unratedFindingCount  the number of findings without a rating in the group's runs
 */
@NullMarked
public record GroupComparisonResultDto(
		@JsonProperty long runCount,
		@JsonProperty @Nullable DistributionStatistics runtimeMillis,
		@JsonProperty @Nullable DistributionStatistics cost,
		@JsonProperty @Nullable DistributionStatistics commentCount,
		@JsonProperty @Nullable Double precision,
		@JsonProperty @Nullable Double recall,
		@JsonProperty @Nullable Double f1Score,
		@JsonProperty long positiveFindingCount,
		@JsonProperty long ratedFindingCount,
		@JsonProperty long unratedFindingCount) {
}
