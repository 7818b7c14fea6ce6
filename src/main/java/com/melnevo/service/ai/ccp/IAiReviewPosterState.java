package com.melnevo.service.ai.ccp;

import com.melnevo.index.ai.merge_request.AiReviewJobRun;

import org.jspecify.annotations.NullMarked;

/**
 * Interface to keep track of the state needed to act on the code collaboration platform based on infos
 * of the poster.
 */
@NullMarked
public interface IAiReviewPosterState {

	/**
	 * Convert the poster state to the persisted {@link com.melnevo.index.ai.merge_request.AiReviewJobRun.CcpTriggerContext}.
	 */
	AiReviewJobRun.CcpTriggerContext toJobContext(
			AiReviewJobRun.CcpTriggerContext triggerContext
	);
}
