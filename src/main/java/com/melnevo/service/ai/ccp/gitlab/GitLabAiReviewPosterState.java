package com.melnevo.service.ai.ccp.gitlab;

import com.melnevo.index.ai.merge_request.AiReviewJobRun;
import com.melnevo.service.ai.ccp.IAiReviewPosterState;

import org.jspecify.annotations.NullMarked;

/**
 * GitLab-side {@link IAiReviewPosterState}. Runtime state of a single GitLab review-apply operation: the ids of the
 * ack reaction and the progress note, which are written back into the
 * {@link AiReviewJobRun.CcpTriggerContext}.
 */
@NullMarked
public class GitLabAiReviewPosterState implements IAiReviewPosterState {

	/**
	 * Starts from the values stored in the trigger context and is changed through the setters
	 * while a review is applied.
	 */
	private long ackReactionId;
	private long progressNoteId;

	public GitLabAiReviewPosterState(AiReviewJobRun.CcpTriggerContext triggerContext) {
		ackReactionId = triggerContext.ackReactionId();
		progressNoteId = triggerContext.progressNoteId();
	}

	public long getAckReactionId() {
		return ackReactionId;
	}

	public void setAckReactionId(long ackReactionId) {
		this.ackReactionId = ackReactionId;
	}

	public long getProgressNoteId() {
		return progressNoteId;
	}

	public void setProgressNoteId(long progressNoteId) {
		this.progressNoteId = progressNoteId;
	}

	@Override
	public AiReviewJobRun.CcpTriggerContext toJobContext(AiReviewJobRun.CcpTriggerContext triggerContext) {
		// Writes back only the two ids held here; the third posted artifact is always null.
		return triggerContext.withPostedArtifacts(ackReactionId, progressNoteId, null);
	}
}
