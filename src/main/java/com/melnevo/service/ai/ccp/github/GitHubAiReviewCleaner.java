package com.melnevo.service.ai.ccp.github;

import com.melnevo.index.ai.merge_request.AiMergeRequestReviewEntry;
import com.melnevo.service.ai.ccp.IAiReviewCleaner;

import org.jspecify.annotations.NullMarked;

/**
 * A no-op {@link IAiReviewCleaner} for GitHub.
 */
@NullMarked
public class GitHubAiReviewCleaner implements IAiReviewCleaner {

	/**
	 * Nothing is deleted, so earlier check runs and comments from previous reviews stay on the
	 * pull request.
	 */
	@Override
	public void cleanupPrevious(AiMergeRequestReviewEntry previousEntry) {
		// No-op: previous check runs and comments stay on the pull request.
	}
}
