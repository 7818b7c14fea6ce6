package com.melnevo.service.ai.review.benchmark;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * The result of comparing agents/models over a set of AI review runs.
 *
 * @param sharedRunCount            number of runs in which all combinations of all groups succeeded
 *                                  (shared runs mode only, otherwise {@code null}).
 * @param totalPositiveFindingCount number of distinct positive findings over all combinations (shared
 *                                  runs mode only, otherwise {@code null}).
 * @param groups                    one result per group, in the order of the definition.
 */
@NullMarked
public record AiReviewBenchmarkComparisonDto(
		@JsonProperty @Nullable Long sharedRunCount,
		@JsonProperty @Nullable Long totalPositiveFindingCount,
		@JsonProperty List<GroupComparisonResultDto> groups) {
}
