/*
 * Marks a previous review's trigger comment as outdated by swapping its reactions through the
 * client, repository identifier and pull request id held by the base cleaner. The success reaction
 * is removed before the outdated one is added. A ServiceCallException from either call is logged
 * at debug level and swallowed, so the cleanup carries on.
 */
package com.melnevo.service.ai.ccp.bitbucket;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.index.ai.merge_request.AiMergeRequestReviewEntry;
import com.melnevo.index.repository.git.bitbucket.server.client.BitbucketServerClient;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.NullMarked;

/**
 * Marks the trigger comment of the review recorded in a pull request's review history as outdated by replacing its
 * success reaction with an outdated reaction.
 */
@NullMarked
public class BitbucketServerAiReviewCodeInsightsReportCleaner extends BitbucketServerAiReviewCleanerBase {

	/**
	 * Public so tests can check which reaction marks an outdated trigger comment.
	 */
	@VisibleForTesting
	public static final String REACTION_OUTDATED = "ballot_box_with_check";
	private static final Logger LOGGER = LogManager.getLogger();

	public BitbucketServerAiReviewCodeInsightsReportCleaner(BitbucketServerClient client, String repositoryPath,
															long pullRequestId, String botUsername) {
		super(client, repositoryPath, pullRequestId, botUsername);
	}

	@Override
	protected void markTriggerCommentOutdated(AiMergeRequestReviewEntry previousEntry) {
		long triggerCommentId = previousEntry.triggerCommentId();
		// Separate try blocks let the outdated reaction still be added when removing the success
		// reaction fails.
		try {
			client.removePullRequestCommentReaction(repositoryIdentifier, pullRequestId, triggerCommentId, "white_check_mark");
		} catch (ServiceCallException e) {
			LOGGER.debug("Couldn't remove the success reaction from trigger comment {} on PR {}!{}: {}",
					triggerCommentId, repositoryIdentifier, pullRequestId, e.getMessage(), e);
		}
		try {
			client.addPullRequestCommentReaction(repositoryIdentifier, pullRequestId, triggerCommentId, REACTION_OUTDATED);
		} catch (ServiceCallException e) {
			LOGGER.debug("Couldn't add the outdated reaction to trigger comment {} on PR {}!{}: {}",
					triggerCommentId, repositoryIdentifier, pullRequestId, e.getMessage(), e);
		}
	}

}
