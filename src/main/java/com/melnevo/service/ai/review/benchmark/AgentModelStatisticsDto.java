package com.melnevo.service.ai.review.benchmark;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.service.ai.review.AiReviewFindingCounts;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Benchmark statistics for one agent/model combination, aggregated over all successful review runs of
 * that combination.
 *
 * @param agentId     the agent's id, or {@code null}.
 * @param agentName   the agent name.
 * @param modelName   the model name.
 * @param runCount    number of successful review runs for this combination.
 * @param failureCount number of failed review runs for this combination.
 * @param runtimeMillis runtime distribution over the runs.
 * @param cost        cost distribution over the runs.
 * @param commentCount distribution of finding counts per run.
 * @param ratingCounts aggregated human ratings over all findings of this combination.
 */
@NullMarked
public record AgentModelStatisticsDto(
		@JsonProperty @Nullable String agentId,
		@JsonProperty String agentName,
		@JsonProperty String modelName,
		@JsonProperty long runCount,
		@JsonProperty long failureCount,
		@JsonProperty @Nullable DistributionStatistics runtimeMillis,
		@JsonProperty @Nullable DistributionStatistics cost,
		@JsonProperty @Nullable DistributionStatistics commentCount,
		@JsonProperty AiReviewFindingCounts ratingCounts) {
}
