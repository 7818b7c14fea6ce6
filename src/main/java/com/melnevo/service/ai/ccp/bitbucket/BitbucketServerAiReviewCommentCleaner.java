package com.melnevo.service.ai.ccp.bitbucket;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.index.ai.merge_request.AiMergeRequestReviewEntry;
import com.melnevo.index.repository.git.bitbucket.server.client.BitbucketServerClient;
import com.melnevo.index.repository.git.bitbucket.server.model.pull_requests.comments.BitbucketServerPullRequestComment;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jspecify.annotations.NullMarked;

/**
 * Retires a previous Melnevo agentic review's comments on a Bitbucket Server pull request
 * before the next review is posted. The outdated notice lands as an edit on the previous
 * acknowledgement comment, falling back to a reply on the previous trigger comment.
 */
@NullMarked
public class BitbucketServerAiReviewCommentCleaner extends BitbucketServerAiReviewCleanerBase {

	/** Ack-comment text used when a newer review replaces a previous one. */
	public static final String ACK_OUTDATED_TEXT =
			"☑️ This agentic review is outdated — a newer review replaced it and its comments "
					+ "that had no reply were removed.";

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Creates a Bitbucket Server comment-channel cleaner for the given pull request.
	 */
	public BitbucketServerAiReviewCommentCleaner(BitbucketServerClient client, String repositoryPath,
			long pullRequestId, String botUsername) {
		super(client, repositoryPath, pullRequestId, botUsername);
	}

	@Override
	protected void markTriggerCommentOutdated(AiMergeRequestReviewEntry previousEntry) {
		long triggerCommentId = previousEntry.triggerCommentId();

		// For comment-channel reviews the stored ack id is the ack reply comment's id; 0 means
		// none was recorded, so only the reply fallback is possible.
		if (previousEntry.ackReactionId() != 0) {
			try {
				// The ack body is rebuilt with the previous trigger id, matching how the poster
				// builds ack bodies, so the edited comment stays tied to that trigger.
				String body = BitbucketServerAiReviewCommentsHelper.buildAckCommentBody(
						triggerCommentId, ACK_OUTDATED_TEXT);
				BitbucketServerAiReviewCommentsHelper.editComment(client, repositoryIdentifier, pullRequestId,
						previousEntry.ackReactionId(), body);
				// A successful edit replaces the ack text in place, so no additional outdated
				// reply is posted.
				return;
			} catch (ServiceCallException e) {
				LOGGER.debug(
						"Couldn't mark the previous acknowledgement comment {} on PR {}!{} as outdated: {}. Posting an outdated reply instead.",
						previousEntry.ackReactionId(), repositoryIdentifier, pullRequestId, e.getMessage(), e);
			}
		}

		// Reached when no ack id was recorded or the edit failed, so the outdated notice still
		// appears as a reply on the previous trigger comment.
		tryPostOutdatedReply(triggerCommentId);
	}

	private void tryPostOutdatedReply(long triggerCommentId) {
		try {
			// This reply uses plain text rather than the ack body, so it carries no ack marker and
			// findExistingAckReply should not pick it up as an acknowledgement.
			BitbucketServerPullRequestComment comment =
					new BitbucketServerPullRequestComment(null,
							"This agentic review is outdated — a newer review replaced it and its comments "
									+ "that had no reply were removed.", null, triggerCommentId);
			client.postGeneralPullRequestComment(repositoryIdentifier, pullRequestId, comment);
		} catch (ServiceCallException e) {
			// Failure only logs at debug level: marking an old review outdated is best effort and
			// must not stop posting the new review.
			LOGGER.debug("Failed to post outdated-review reply on trigger comment {} on PR {}!{}: {}",
					triggerCommentId, repositoryIdentifier, pullRequestId, e.getMessage(), e);
		}
	}
}
