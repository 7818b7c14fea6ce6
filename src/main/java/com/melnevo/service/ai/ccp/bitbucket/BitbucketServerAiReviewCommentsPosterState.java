/*
 * Holds the ids of the acknowledgement comment and the progress note for one AI review run. Both
 * start from the trigger context and change through the setters as the run posts. toJobContext
 * copies the current values back into a trigger context.
 */
package com.melnevo.service.ai.ccp.bitbucket;

import com.melnevo.index.ai.merge_request.AiReviewJobRun;
import com.melnevo.service.ai.ccp.IAiReviewPosterState;

import org.jspecify.annotations.NullMarked;

/**
 * Ids of the acknowledgement comment and the progress note posted during an AI review run.
 */
@NullMarked
public class BitbucketServerAiReviewCommentsPosterState implements IAiReviewPosterState {

	private long ackCommentId;
	private long progressNoteId;

	public BitbucketServerAiReviewCommentsPosterState(AiReviewJobRun.CcpTriggerContext triggerContext) {
		// The ack comment id is seeded from the context's ackReactionId value.
		this.ackCommentId = triggerContext.ackReactionId();
		this.progressNoteId = triggerContext.progressNoteId();
	}

	public long getAckCommentId() {
		return ackCommentId;
	}

	public void setAckCommentId(long ackCommentId) {
		this.ackCommentId = ackCommentId;
	}

	public long getProgressNoteId() {
		return progressNoteId;
	}

	public void setProgressNoteId(long progressNoteId) {
		this.progressNoteId = progressNoteId;
	}

	@Override
	public AiReviewJobRun.CcpTriggerContext toJobContext(AiReviewJobRun.CcpTriggerContext triggerContext) {
		// The third posted artifact is always passed as null here.
		return triggerContext.withPostedArtifacts(this.ackCommentId, this.progressNoteId, null);
	}
}
