/*
 * Runs the comment-triggered agentic review lifecycle on one Bitbucket Server pull request, with
 * every status message posted as a reply under the trigger comment. When the trigger arrives, it
 * reuses or posts an acknowledgement reply and, if a Melnevo URL is set, a progress reply. The ids
 * of both replies are kept in the shared state object. Scheduling and final outcomes then post a
 * cancel notice, findings plus a summary, or a failure reply, rewrite the acknowledgement, and
 * delete the progress reply. The try-prefixed helpers log a ServiceCallException instead of
 * rethrowing it and use 0 as the "no comment" id. handleTriggeringCommentReceived should therefore
 * run first, or later updates post a fresh acknowledgement instead of editing one.
 */
package com.melnevo.service.ai.ccp.bitbucket;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.index.ai.merge_request.AiReviewJobRun;
import com.melnevo.index.ai.merge_request.response.AiReviewResponse;
import com.melnevo.index.repository.git.common.PlatformRepositoryIdentifier;
import com.melnevo.index.repository.git.bitbucket.server.client.BitbucketServerClient;
import com.melnevo.index.repository.git.bitbucket.server.model.pull_requests.comments.BitbucketServerPullRequestComment;
import com.melnevo.service.ai.ccp.AiReviewCommentBodies;
import com.melnevo.service.ai.ccp.IAiReviewCommentAwarePoster;
import com.melnevo.service.ai.ccp.IAiReviewPoster;
import com.melnevo.service.ai.ccp.MergeRequestAiReviewService;

import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Posts a Melnevo agentic review onto a Bitbucket Server pull request's native comment
 * thread, replying on the trigger comment and keeping an acknowledgement reply up to date.
 */
@NullMarked
public class BitbucketServerAiReviewCommentChannelCommentAwarePoster implements IAiReviewCommentAwarePoster {

	/** Ack-comment text used on the "received" reply on the trigger comment. */
	public static final String ACK_RECEIVED_TEXT =
			"👀 Received — the agentic review has been scheduled.";

	/** Ack-comment text used once the review finished successfully. */
	public static final String ACK_SUCCESS_TEXT =
			"✅ The agentic review completed.";

	/** Ack-comment text used when scheduling or the review failed. */
	public static final String ACK_FAILURE_TEXT =
			"❌ The agentic review failed.";

	private static final Logger LOGGER = LogManager.getLogger();

	private final BitbucketServerClient client;
	private final PlatformRepositoryIdentifier repositoryIdentifier;
	private final long pullRequestId;
	private final AiReviewJobRun.CcpTriggerContext triggerContext;
	private final @Nullable String melnevoMergeRequestUrl;
	/**
	 * Holds the acknowledgement comment id and the progress note id, where 0 means none is
	 * recorded.
	 */
	private final BitbucketServerAiReviewCommentsPosterState state;

	/**
	 * Creates a Bitbucket Server poster targeting the given pull request, keyed by the
	 * trigger context.
	 */
	public BitbucketServerAiReviewCommentChannelCommentAwarePoster(BitbucketServerClient client, String repositoryPath,
			long pullRequestId, AiReviewJobRun.CcpTriggerContext triggerContext,
			@Nullable String melnevoMergeRequestUrl) {
		this.client = client;
		this.repositoryIdentifier = PlatformRepositoryIdentifier.fromRepositoryPath(repositoryPath);
		this.pullRequestId = pullRequestId;
		this.triggerContext = triggerContext;
		this.melnevoMergeRequestUrl = melnevoMergeRequestUrl;
		this.state = new BitbucketServerAiReviewCommentsPosterState(triggerContext);
	}

	@Override
	public BitbucketServerAiReviewCommentsPosterState getState() {
		return state;
	}

	@Override
	public void handleTriggeringCommentReceived() throws ServiceCallException {
		// Only the acknowledgement step can throw. The progress notice swallows its own failure,
		// so a failed acknowledgement stops the progress reply from being posted.
		postOrRecoverAckComment();
		tryPostProgressNotice();
	}

	@Override
	public void handleSchedulingOutcome(MergeRequestAiReviewService.AiReviewSchedulingOutcome outcome) {
		switch (outcome) {
			case MergeRequestAiReviewService.AiReviewSchedulingOutcome.DeduplicatedAgainstInFlight deduplicated -> {
				// When the in-flight review belongs to this same trigger note, there is nothing to
				// cancel, so the acknowledgement keeps its "received" text.
				if (deduplicated.inFlightTriggerNoteId() == triggerContext.triggerNoteId()) {
					return;
				}

				// A different trigger's review is already running, so this one is reported as
				// canceled with a reference to that trigger note, then marked failed and its
				// progress reply removed.
				tryReplyToTriggerComment(
						AiReviewCommentBodies.buildCanceledReviewBody(deduplicated.inFlightTriggerNoteId()));
				tryUpdateAckComment(ACK_FAILURE_TEXT);
				tryRemoveProgressNotice();
			}
			// Nothing to do here: the acknowledgement stays "received" until handleOutcome reports
			// the result.
			case MergeRequestAiReviewService.AiReviewSchedulingOutcome.Scheduled ignored -> {
			}
		}
	}

	@Override
	public IAiReviewPoster.PostedArtifacts handleOutcome(IAiReviewCommentAwarePoster.AiReviewOutcome outcome)
			throws ServiceCallException {
		IAiReviewPoster.PostedArtifacts posted;
		String ackText;

		switch (outcome) {
			case IAiReviewCommentAwarePoster.AiReviewOutcome.Success success -> {
				AiReviewResponse response = success.response();
				// Findings are posted before the summary so that their count can go into the
				// summary.
				List<String> postedCommentIds =
						BitbucketServerAiReviewCommentsHelper.postFindingsInline(client, repositoryIdentifier,
								pullRequestId, response, response.id(), melnevoMergeRequestUrl);
				// The trigger note id is passed along with the count of posted findings.
				long summaryNoteId =
						BitbucketServerAiReviewCommentsHelper.tryPostSummary(client, repositoryIdentifier,
								pullRequestId, response, postedCommentIds.size(), melnevoMergeRequestUrl,
								triggerContext.triggerNoteId());
				posted = new IAiReviewPoster.PostedArtifacts(summaryNoteId, postedCommentIds, null);
				ackText = ACK_SUCCESS_TEXT;
			}
			case IAiReviewCommentAwarePoster.AiReviewOutcome.Failed failed -> {
				String replyBody = "Melnevo agentic review didn't run: " + failed.message();
				// The failure reply's id takes the summary slot and is 0 if that reply could not
				// be posted.
				posted = new IAiReviewPoster.PostedArtifacts(tryReplyToTriggerComment(replyBody), List.of(), null);
				ackText = ACK_FAILURE_TEXT;
			}
		}

		// Runs after either branch. Both calls swallow their errors, so the posted artifacts still
		// reach the caller when the acknowledgement or the cleanup fails.
		tryUpdateAckComment(ackText);
		tryRemoveProgressNotice();
		return posted;
	}

	@Override
	public void postOneShotComment(IAiReviewCommentAwarePoster.EOneShotComment comment) throws ServiceCallException {
		BitbucketServerAiReviewCommentsHelper.postOneShotComment(client, repositoryIdentifier,
				pullRequestId, comment);
	}

	private void postOrRecoverAckComment() throws ServiceCallException {
		// Reuse an acknowledgement reply that is already present instead of posting a duplicate.
		Optional<BitbucketServerPullRequestComment> existingAck =
				BitbucketServerAiReviewCommentsHelper.findExistingAckReply(client, repositoryIdentifier,
						pullRequestId, triggerContext.triggerNoteId());
		// Reusing the existing reply keeps a repeated trigger from stacking a second "received"
		// reply.
		if (existingAck.isPresent()) {
			LOGGER.debug("The acknowledgement reply for trigger comment {} on PR {}!{} is already present.",
					triggerContext.triggerNoteId(), repositoryIdentifier, pullRequestId);
			state.setAckCommentId(existingAck.get().getId());
			return;
		}

		state.setAckCommentId(postAckReply(ACK_RECEIVED_TEXT));
	}

	private void tryUpdateAckComment(String visibleText) {
		long ackCommentId = state.getAckCommentId();
		// 0 means no acknowledgement id is recorded, so there is nothing to edit and a new reply
		// is posted below.
		if (ackCommentId != 0) {
			try {
				String body = BitbucketServerAiReviewCommentsHelper.buildAckCommentBody(
						triggerContext.triggerNoteId(), visibleText);
				BitbucketServerAiReviewCommentsHelper.editComment(client, repositoryIdentifier, pullRequestId,
						ackCommentId, body);
				return;
			} catch (ServiceCallException e) {
				LOGGER.debug(
						"Couldn't edit the acknowledgement comment {} on PR {}!{}: {}. Posting the state as a new reply instead.",
						ackCommentId, repositoryIdentifier, pullRequestId, e.getMessage(), e);
			}
		}

		// Reached when no id was recorded or the edit failed. For example, if editing comment 42
		// fails and new reply 57 is posted, state now holds 57, so later updates edit 57.
		try {
			state.setAckCommentId(postAckReply(visibleText));
		} catch (ServiceCallException e) {
			LOGGER.warn("Failed to mark the agentic review as '{}' on PR {}!{}: {}",
					visibleText, repositoryIdentifier, pullRequestId, e.getMessage(), e);
		}
	}

	private long postAckReply(String visibleText) throws ServiceCallException {
		// Built the same way as the edit path in tryUpdateAckComment, so a posted reply and an
		// edited one carry the same body.
		String body = BitbucketServerAiReviewCommentsHelper.buildAckCommentBody(triggerContext.triggerNoteId(),
				visibleText);
		return BitbucketServerAiReviewCommentsHelper.postComment(client, repositoryIdentifier, pullRequestId,
				body, triggerContext.triggerNoteId());
	}

	private void tryPostProgressNotice() {
		// The notice is built from the Melnevo URL, so without one nothing is posted and the
		// progress id stays 0.
		if (melnevoMergeRequestUrl == null) {
			return;
		}
		long progressNoteId =
				tryReplyToTriggerComment(AiReviewCommentBodies.buildInProgressBody(melnevoMergeRequestUrl));
		// Stores 0 when posting failed, which turns the later removal into a no-op.
		state.setProgressNoteId(progressNoteId);
	}

	private void tryRemoveProgressNotice() {
		long progressNoteId = state.getProgressNoteId();
		if (progressNoteId == 0) {
			return;
		}

		try {
			BitbucketServerAiReviewCommentsHelper.deleteComment(client, repositoryIdentifier, pullRequestId,
					progressNoteId);
			// Resetting to 0 prevents a second delete of the same comment. On failure the id is
			// kept, so a later removal call tries again.
			state.setProgressNoteId(0);
		} catch (ServiceCallException e) {
			LOGGER.warn("Failed to remove the agentic review progress comment on PR {}!{}: {}",
					repositoryIdentifier, pullRequestId, e.getMessage(), e);
		}
	}

	private long tryReplyToTriggerComment(String body) {
		try {
			return BitbucketServerAiReviewCommentsHelper.postComment(client, repositoryIdentifier, pullRequestId,
					body, triggerContext.triggerNoteId());
		} catch (ServiceCallException e) {
			LOGGER.warn("Failed to post reply on PR {}!{}: {}",
					repositoryIdentifier, pullRequestId, e.getMessage(), e);
			// 0 tells callers that no reply was created.
			return 0;
		}
	}
}
