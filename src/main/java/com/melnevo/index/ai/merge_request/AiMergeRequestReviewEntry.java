package com.melnevo.index.ai.merge_request;

import com.melnevo.index.ai.merge_request.response.AiReviewResponse;

import java.io.Serializable;
import java.util.List;

import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * A single persisted AI-generated review of a merge request at a given commit of the source branch.
 */
@NullMarked
@IndexValueClass(containedInBackup = true)
public record AiMergeRequestReviewEntry(
		AiReviewResponse response,
		long startTimestamp,
		long endTimestamp,
		String sourceHead,
		long triggerCommentId,
		long ackReactionId,
		long summaryNoteId,
		List<String> postedDiscussionIds,
		@Nullable String commit,
		String triggeredBy,
		List<ReviewAgentAttribution> agentsRun,
		List<String> failedAgentNames,
		List<AiReviewStepCost> stepCosts
) implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Marks an artifact id for which no artifact exists. */
	public static final long NO_ARTIFACT_ID = 0;

	/** A review agent, as it was named when a review with it was run. */
	@IndexValueClass(containedInBackup = true)
	public record ReviewAgentAttribution(String id, String name) implements Serializable {
		private static final long serialVersionUID = 1L;
	}

	/** A review entry without any posted artifacts. */
	public AiMergeRequestReviewEntry(AiReviewResponse response, long startTimestamp, long endTimestamp,
									 String sourceHead, String triggeredBy, List<ReviewAgentAttribution> agentsRun,
									 List<String> failedAgentNames, List<AiReviewStepCost> stepCosts) {
		// NO_ARTIFACT_ID is used for the three artifact ids, and the commit is null, so a fresh
		// entry reports hasPostedArtifacts() as false.
		this(response, startTimestamp, endTimestamp, sourceHead, NO_ARTIFACT_ID, NO_ARTIFACT_ID, NO_ARTIFACT_ID,
				List.of(), null, triggeredBy, agentsRun, failedAgentNames, stepCosts);
	}

	/**
	 * The attribution name of a run on several models: "agent [model]" - with a single model the name is the
	 * agent's name alone.
	 */
	public static String createMultiModelRunName(String agentName, String modelName) {
		return agentName + " [" + modelName + "]";
	}

	public double totalCost() {
		return AiReviewStepCost.totalCost(stepCosts);
	}

	/** Whether the review was triggered from a comment (CCP), i.e. has a trigger comment. */
	public boolean triggeredFromCcp() {
		// A trigger comment id of 0 is read as meaning no comment, so a real comment id of 0 could
		// not be told apart from it.
		return triggerCommentId != NO_ARTIFACT_ID;
	}

	public boolean hasPostedArtifacts() {
		// Any one of a summary note, a posted discussion or a commit is enough to count as posted.
		return summaryNoteId != NO_ARTIFACT_ID || !postedDiscussionIds.isEmpty() || commit != null;
	}
}
