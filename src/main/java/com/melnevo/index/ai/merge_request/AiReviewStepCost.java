package com.melnevo.index.ai.merge_request;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.ai.EAiTask;
import com.melnevo.core.ai.pricing.TokenUsage;

import java.io.Serializable;
import java.util.List;

import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/**
 * The cost of a single LLM interaction within a merge request review.
 */
@IndexValueClass(containedInBackup = true)
public record AiReviewStepCost(
		@JsonProperty EAiTask task,
		// The run name of the agent this step ran for, or null for steps without a named run.
		@JsonProperty @Nullable String agentName,
		@JsonProperty String modelName,
		@JsonProperty String interactionId,
		@JsonProperty TokenUsage tokenUsage,
		@JsonProperty double cost,
		// Wall-clock span of the step, if known.
		@JsonProperty @Nullable Long startTimestamp,
		@JsonProperty @Nullable Long endTimestamp) implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The summed cost of all {@code stepCosts}.
	 */
	public static double totalCost(List<AiReviewStepCost> stepCosts) {
		// An empty list sums to 0.0.
		return stepCosts.stream().mapToDouble(AiReviewStepCost::cost).sum();
	}

}
