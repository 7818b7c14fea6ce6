/*
 * Immutable JSON view of a stored agentic merge request review. fromEntry copies each field from
 * an AiMergeRequestReviewEntry, except the agent names, which the caller passes in already
 * resolved.
 */
package com.melnevo.service.ai;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.ai.merge_request.AiMergeRequestReviewEntry;
import com.melnevo.index.ai.merge_request.AiReviewStepCost;
import com.melnevo.index.ai.merge_request.response.AiReviewResponse;

import java.util.List;

import org.jspecify.annotations.NullMarked;

/**
 * DTO of an agentic merge request review together with meta information about the review.
 *
 * @see AiMergeRequestReviewEntry
 */
@NullMarked
public record AiMergeRequestReviewDto(@JsonProperty AiReviewResponse aiResponse, @JsonProperty String sourceHead,
									  @JsonProperty List<String> agentNames,
									  @JsonProperty List<String> failedAgentNames, @JsonProperty long startTimestamp,
									  @JsonProperty long endTimestamp, @JsonProperty String triggeredBy,
									  @JsonProperty boolean triggeredFromCcp,
									  @JsonProperty List<AiReviewStepCost> stepCosts,
									  @JsonProperty double totalCost) {
	/** Converts entry plus resolved agent names into a DTO. */
	public static AiMergeRequestReviewDto fromEntry(AiMergeRequestReviewEntry entry, List<String> agentNames) {
		// The constructor arguments are positional, so any reordering of the record components
		// must be mirrored here. Swapping startTimestamp and endTimestamp, for example, would
		// still compile because both are long.
		return new AiMergeRequestReviewDto(entry.response(), entry.sourceHead(), agentNames, entry.failedAgentNames(),
				entry.startTimestamp(), entry.endTimestamp(), entry.triggeredBy(), entry.triggeredFromCcp(),
				entry.stepCosts(), entry.totalCost());
	}
}
