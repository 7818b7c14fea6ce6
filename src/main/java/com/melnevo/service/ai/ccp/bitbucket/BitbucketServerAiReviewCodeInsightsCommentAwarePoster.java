package com.melnevo.service.ai.ccp.bitbucket;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.index.ai.merge_request.AiReviewJobRun;
import com.melnevo.index.repository.git.common.PlatformRepositoryIdentifier;
import com.melnevo.index.repository.git.bitbucket.server.client.BitbucketServerClient;
import com.melnevo.service.ai.ccp.IAiReviewCommentAwarePoster;
import com.melnevo.service.ai.ccp.IAiReviewPoster;
import com.melnevo.service.ai.ccp.MergeRequestAiReviewService;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Publishes an agentic review on Bitbucket Server through
 * {@linkplain BitbucketServerAiReviewCodeInsightsHelper the Code Insights helper}.
 * <p>
 * Status is reflected on the trigger comment via a reaction rather than posted as a comment.
 * Reactions require Bitbucket 7.7+ and are best effort — a failed reaction is logged and never fails
 * the run. The received reaction is switched to the result: a check mark on success, an x on failure.
 */
@NullMarked
public class BitbucketServerAiReviewCodeInsightsCommentAwarePoster implements IAiReviewCommentAwarePoster {

	/**
	 * Confirms that the trigger comment was received.
	 */
	@VisibleForTesting
	public static final String REACTION_RECEIVED = "eyes";
	/**
	 * Confirms that the review finished successfully.
	 */
	@VisibleForTesting
	public static final String REACTION_SUCCESS = "white_check_mark";
	/**
	 * Signals that the review failed or that this trigger comment was not scheduled because another
	 * review is in flight.
	 */
	public static final String REACTION_FAILURE = "x";
	private static final Logger LOGGER = LogManager.getLogger();

	private final BitbucketServerClient client;
	private final PlatformRepositoryIdentifier repositoryIdentifier;
	private final long pullRequestId;
	private final AiReviewJobRun.CcpTriggerContext triggerContext;
	private final @Nullable String melnevoMergeRequestUrl;
	private final BitbucketServerAiReviewCodeInsightsPosterState state;

	public BitbucketServerAiReviewCodeInsightsCommentAwarePoster(
			BitbucketServerClient client, String repositoryPath, long pullRequestId,
			AiReviewJobRun.CcpTriggerContext triggerContext, @Nullable String melnevoMergeRequestUrl
	) {
		this.client = client;
		this.repositoryIdentifier = PlatformRepositoryIdentifier.fromRepositoryPath(repositoryPath);
		this.pullRequestId = pullRequestId;
		this.triggerContext = triggerContext;
		this.melnevoMergeRequestUrl = melnevoMergeRequestUrl;
		this.state = new BitbucketServerAiReviewCodeInsightsPosterState();
	}

	@Override
	public BitbucketServerAiReviewCodeInsightsPosterState getState() {
		return state;
	}

	@Override
	public void handleTriggeringCommentReceived() {
		// A failure to add this reaction is only logged; the trigger is still processed.
		tryAddReaction(REACTION_RECEIVED);
	}

	@Override
	public void handleSchedulingOutcome(MergeRequestAiReviewService.AiReviewSchedulingOutcome outcome) {
		switch (outcome) {
			case MergeRequestAiReviewService.AiReviewSchedulingOutcome.Scheduled ignored -> {
				// The trigger-received reaction is sufficient for the new job entry.
			}
			case MergeRequestAiReviewService.AiReviewSchedulingOutcome.DeduplicatedAgainstInFlight deduplicated -> {
				// The in-flight job keeps this comment's reaction only when that job was started
				// by this same comment. Any other duplicate trigger gets the failure reaction.
				if (deduplicated.inFlightTriggerNoteId() == triggerContext.triggerNoteId()) {
					// The in-flight job was triggered by this very comment, so its reaction stays.
					return;
				}
				tryReplaceReaction(REACTION_FAILURE);
			}
		}
	}

	@Override
	public IAiReviewPoster.PostedArtifacts handleOutcome(AiReviewOutcome outcome) throws ServiceCallException {
		IAiReviewPoster.PostedArtifacts posted;
		String reaction;
		switch (outcome) {
			case AiReviewOutcome.Success success -> {
				posted = BitbucketServerAiReviewCodeInsightsHelper.publishReview(
						client, repositoryIdentifier, pullRequestId, success.response(), melnevoMergeRequestUrl
				);
				reaction = REACTION_SUCCESS;
			}
			case AiReviewOutcome.Failed failed -> {
				LOGGER.debug(
						"Not reporting on PR {}!{} that the agentic review didn't run ({}): the Code Insights channel posts no comments and is only reflected via a reaction to the trigger comment.",
						repositoryIdentifier, pullRequestId, failed.message()
				);
				// The failure path publishes nothing, so it returns zero and empty artifacts.
				posted = new IAiReviewPoster.PostedArtifacts(0L, List.of(), null);
				reaction = REACTION_FAILURE;
			}
		}
		// The reaction is swapped only after publishing has returned. If publishReview throws, the
		// received reaction stays on the comment.
		tryReplaceReaction(reaction);
		return posted;
	}

	@Override
	public void postOneShotComment(EOneShotComment comment) throws ServiceCallException {
		BitbucketServerAiReviewCommentsHelper.postOneShotComment(client, repositoryIdentifier, pullRequestId, comment);
	}

	/**
	 * Swaps the received reaction for the given one. Reactions are best effort: Bitbucket versions
	 * before 7.7 don't support them, and a failed adjustment must not fail the run.
	 */
	private void tryReplaceReaction(String emoticon) {
		try {
			// A failure to remove the old reaction is only logged and never blocks adding the new
			// one. In that case the comment may show both reactions.
			client.removePullRequestCommentReaction(repositoryIdentifier, pullRequestId, triggerContext.triggerNoteId(),
					REACTION_RECEIVED
			);
		} catch (ServiceCallException e) {
			LOGGER.debug("Couldn't remove the {} reaction from trigger comment {} on PR {}!{}: {}", REACTION_RECEIVED,
					triggerContext.triggerNoteId(), repositoryIdentifier, pullRequestId, e.getMessage()
			);
		}
		tryAddReaction(emoticon);
	}

	private void tryAddReaction(String emoticon) {
		try {
			client.addPullRequestCommentReaction(repositoryIdentifier, pullRequestId, triggerContext.triggerNoteId(),
					emoticon
			);
		} catch (ServiceCallException e) {
			LOGGER.warn(
					"Couldn't add the {} reaction to trigger comment {} on PR {}!{} (reactions require Bitbucket 7.7 or later): {}",
					emoticon, triggerContext.triggerNoteId(), repositoryIdentifier, pullRequestId, e.getMessage());
		}
	}
}
