package com.melnevo.service.ai.review.benchmark;

import com.melnevo.core.ai.EAiTask;
import com.melnevo.index.ai.merge_request.AiMergeRequestReviewEntry;
import com.melnevo.index.ai.merge_request.AiReviewStepCost;
import com.melnevo.index.ai.merge_request.response.AiReviewFinding;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.OptionalLong;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Slices stored review runs into separate entries per agent+model combination.
 * <p>
 * A review of a multi-model agent contains the findings of several agent+model combinations in one entry. The
 * benchmark calculators operate on these individual combinations though, so the runs must be sliced up
 * beforehand. The attribution info and step costs of the review entry carry the information needed for
 * that.
 */
@NullMarked
public final class AiReviewRunSlicer {

	private AiReviewRunSlicer() {
		// Utility class holding only static methods.
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Slices a review run into one entry per agent+model combination, with the runtime and cost of the
	 * combination's step and the findings attributed to the agent or to the combination. Steps without
	 * both timestamps are skipped.
	 */
	public static List<AgentModelRunSlice> sliceAgents(AiMergeRequestReviewEntry entry) {
		// Collectors.toMap throws IllegalStateException if two attributed agents share a name in
		// one review.
		Map<String, String> agentIdByName = entry.agentsRun().stream().collect(Collectors
				.toMap(AiMergeRequestReviewEntry.ReviewAgentAttribution::name,
						AiMergeRequestReviewEntry.ReviewAgentAttribution::id));

		List<AgentModelRunSlice> result = new ArrayList<>();
		for (AiReviewStepCost reviewStep : entry.stepCosts()) {
			// Only review steps of a named agent become slices; other tasks have no agent to
			// attribute to.
			if (reviewStep.task() != EAiTask.MERGE_REQUEST_REVIEW || reviewStep.agentName() == null) {
				continue;
			}
			OptionalLong runtimeMs = computeRuntimeMillis(reviewStep);
			// A step lacking a start or end timestamp is dropped entirely, even if it failed, so
			// it counts neither as run nor as failure.
			if (runtimeMs.isEmpty()) {
				continue;
			}
			List<AiReviewFinding> findings = collectAttributedFindings(entry, reviewStep.agentName(),
					reviewStep.modelName());
			String multiModelRunName = AiMergeRequestReviewEntry.createMultiModelRunName(reviewStep.agentName(),
					reviewStep.modelName());
			// A failure can be recorded for the whole agent or for one agent+model run, and either
			// marks this slice failed.
			boolean failed = entry.failedAgentNames().contains(reviewStep.agentName())
					|| entry.failedAgentNames().contains(multiModelRunName);
			// The id is null when the agent is absent from the attribution list; callers then
			// match by name.
			result.add(new AgentModelRunSlice(agentIdByName.get(reviewStep.agentName()), reviewStep.agentName(),
					reviewStep.modelName(), runtimeMs.getAsLong(), reviewStep.cost(), findings, failed));
		}
		return result;
	}

	/**
	 * Computes the runtime in milliseconds from the start/end timestamps, or empty if either is missing.
	 */
	private static OptionalLong computeRuntimeMillis(AiReviewStepCost reviewStep) {
		if (reviewStep.startTimestamp() != null && reviewStep.endTimestamp() != null) {
			// Example: start 1000 and end 4500 give 3500 ms; a negative result is not rejected.
			return OptionalLong.of(reviewStep.endTimestamp() - reviewStep.startTimestamp());
		}
		return OptionalLong.empty();
	}

	private static List<AiReviewFinding> collectAttributedFindings(AiMergeRequestReviewEntry entry, String agentName,
																	String modelName) {
		String agentRunName = AiMergeRequestReviewEntry.createMultiModelRunName(agentName, modelName);
		// A finding attributed to the bare agent name is counted for every model slice of that
		// agent.
		Predicate<AiReviewFinding> isAttributedToAgent = finding -> finding.agentNames().contains(agentName)
				|| finding.agentNames().contains(agentRunName);
		return entry.response().findings().stream().filter(isAttributedToAgent).toList();
	}

	/**
	 * A single agent+model run slice of a review.
	 *
	 * @param agentId     the stable id of the agent, or {@code null} if the review does not carry one; the
	 *                    calculators then fall back to name matching
	 * @param agentName   the name of the agent used in the review
	 * @param modelName   the model of the step
	 * @param runtimeMillis the runtime of the step
	 * @param cost        the reported costs of the step
	 * @param findings    the findings reported in the review and attributed to the agent or this combination
	 * @param failed      whether the agent+model combination failed in this review run
	 */
	public record AgentModelRunSlice(@Nullable String agentId, String agentName, String modelName, long runtimeMillis,
									  double cost, List<AiReviewFinding> findings, boolean failed) {
	}

}
