package com.melnevo.service.ai.review.benchmark;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.jspecify.annotations.NullMarked;

/**
 * One data point of the agent comparison: a set of groups (each a combination of agent/model pairs)
 * in a comparison mode, aggregated over the selected reviews in the given time frame.
 *
 * @param start    start of the time frame in epoch milliseconds (inclusive).
 * @param end      end of the time frame in epoch milliseconds (inclusive).
 * @param projects only reviews in these projects are considered; if empty, all visible projects.
 * @param mode     how runs are grouped.
 * @param groups   the groups to compare, each a combination of agent/model pairs.
 */
@NullMarked
public record AiReviewBenchmarkComparisonRequest(
		@JsonProperty long start,
		@JsonProperty long end,
		@JsonProperty Set<PublicProjectId> projects,
		@JsonProperty EBenchmarkComparisonMode mode,
		@JsonProperty List<List<AgentWithModel>> groups) {
}
