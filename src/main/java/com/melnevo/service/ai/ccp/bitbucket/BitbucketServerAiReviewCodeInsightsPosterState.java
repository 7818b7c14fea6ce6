package com.melnevo.service.ai.ccp.bitbucket;

import com.melnevo.index.ai.merge_request.AiReviewJobRun;
import com.melnevo.service.ai.ccp.IAiReviewPosterState;

import org.jspecify.annotations.NullMarked;

/**
 * Tracks the state of the Bitbucket Data Center agentic-review Code Insights posting between re-runs of the same
 * merge request.
 * <p>
 * The previously posted review is simply replaced by the new one, so there is nothing to persist across re-runs.
 */
@NullMarked
public class BitbucketServerAiReviewCodeInsightsPosterState implements IAiReviewPosterState {

	/**
	 * Nothing is carried between re-runs because the report is replaced; zero counts and a null
	 * commit clear any previously recorded artifacts.
	 */
	@Override
	public AiReviewJobRun.CcpTriggerContext toJobContext(AiReviewJobRun.CcpTriggerContext triggerContext) {
		return triggerContext.withPostedArtifacts(0, 0, null);
	}

}
