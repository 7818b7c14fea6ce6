package com.melnevo.service.ai.ccp.gitlab;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.index.ai.merge_request.AiReviewJobRun;
import com.melnevo.index.ai.merge_request.response.AiReviewResponse;
import com.melnevo.index.repository.git.gitlab.GitLabClient;
import com.melnevo.index.repository.git.gitlab.data.GitLabAwardEmoji;
import com.melnevo.index.repository.git.gitlab.data.GitLabDiscussion;
import com.melnevo.index.repository.git.gitlab.data.GitLabNote;
import com.melnevo.service.ai.ccp.AiReviewCommentBodies;
import com.melnevo.service.ai.ccp.IAiReviewCommentAwarePoster;
import com.melnevo.service.ai.ccp.IAiReviewPoster;
import com.melnevo.service.ai.ccp.MergeRequestAiReviewService;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Comment-aware GitLab AI review poster that manages the MR scaffolding (progress note,
 * received ack reaction, dedup-cancel notices) alongside the review results.
 */
@NullMarked
public class GitLabAiReviewCommentAwarePoster implements IAiReviewCommentAwarePoster {

	private static final Logger LOGGER = LogManager.getLogger();
	/**
	 * {@link GitLabClient#addAwardEmojiToMergeRequestNote} rejections whose 404 body contains
	 * this phrase mean the award already exists (other 404s — e.g. the note
	 * being gone — mean real failures).
	 */
	private static final String DUPLICATE_AWARD_MESSAGE = "Award Emoji Name has already been taken";

	/** Reaction added to mark that the review has been received ( Eyes emoji 👀). */
	public static final String EMOJI_RECEIVED = "eyes";
	/** Reaction added to mark a successful AI review run (✅). */
	public static final String EMOJI_SUCCESS = "white_check_mark";
	/** Reaction added to mark a failed AI review run ( cross mark ❌). */
	public static final String EMOJI_FAILURE = "x";

	private final GitLabClient client;
	private final String repositoryPath;
	private final long mergeRequestIid;
	private final AiReviewJobRun.CcpTriggerContext triggerContext;
	private final @Nullable String melnevoMergeRequestUrl;
	private final GitLabAiReviewPosterState state;

	public GitLabAiReviewCommentAwarePoster(
			GitLabClient client,
			String repositoryPath, long mergeRequestIid,
			AiReviewJobRun.CcpTriggerContext triggerContext, @Nullable String melnevoMergeRequestUrl
	) {
		this.client = client;
		this.repositoryPath = repositoryPath;
		this.mergeRequestIid = mergeRequestIid;
		this.triggerContext = triggerContext;
		this.melnevoMergeRequestUrl = melnevoMergeRequestUrl;
		this.state = new GitLabAiReviewPosterState(triggerContext);
	}

	@Override
	public GitLabAiReviewPosterState getState() {
		return state;
	}

	@Override
	public void handleTriggeringCommentReceived() throws ServiceCallException {
		addEmojiToMergeRequestNote(EMOJI_RECEIVED);
		tryPostProgressNotice();
	}

	@Override
	public void handleSchedulingOutcome(MergeRequestAiReviewService.AiReviewSchedulingOutcome outcome)
			throws ServiceCallException {
		switch (outcome) {
			// -> a review was queued for this comment: keep the 👀 reaction and the progress note;
			//  the job's outcome will replace the reaction with ✅/❌ and remove the note.
			case MergeRequestAiReviewService.AiReviewSchedulingOutcome.Scheduled ignored -> {
			}
			case MergeRequestAiReviewService.AiReviewSchedulingOutcome.DeduplicatedAgainstInFlight deduplicated -> {
				// The in-flight review belongs to this same trigger note, for example a repeated
				// delivery, so posting a cancel notice would contradict the running review.
				if (deduplicated.inFlightTriggerNoteId() == triggerContext.triggerNoteId()) {
					// the trigger was already handled earlier -> nothing to report to the user
					return;
				}
				tryReplyToTriggerDiscussion(AiReviewCommentBodies.buildCanceledReviewBody(
						deduplicated.inFlightTriggerNoteId()
				));
				tryReplaceEmojiOnMergeRequestNote(EMOJI_FAILURE);
				tryRemoveProgressNotice();
			}
		}
	}

	@Override
	public IAiReviewPoster.PostedArtifacts handleOutcome(AiReviewOutcome outcome) throws ServiceCallException {
		IAiReviewPoster.PostedArtifacts posted;
		String emoji;
		// The switch has no default branch, so adding a new outcome subtype fails to compile here
		// until it is handled.
		switch (Objects.requireNonNull(outcome)) {
			case AiReviewOutcome.Success success -> {
				AiReviewResponse response = success.response();
				List<String> postedDiscussionIds = GitLabAiReviewCommentsHelper.postFindingsInline(
						client, repositoryPath, mergeRequestIid,
						response, melnevoMergeRequestUrl
				);
				// The summary counts only the discussions that were actually posted, not every
				// finding in the response.
				long summaryNoteId = tryReplyToTriggerDiscussion(GitLabAiReviewCommentsHelper.buildSummaryBody(
						response, postedDiscussionIds.size(), melnevoMergeRequestUrl
				));
				// The summary id may be 0 when the reply failed; the cleaner treats 0 as no
				// summary.
				posted = new IAiReviewPoster.PostedArtifacts(summaryNoteId, postedDiscussionIds, null);
				emoji = EMOJI_SUCCESS;
			}
			case AiReviewOutcome.Failed failed -> {
				long failureNoteId = tryReplyToTriggerDiscussion(
						"Melnevo agentic review didn't run: " + failed.message()
				);
				posted = new IAiReviewPoster.PostedArtifacts(failureNoteId, List.of(), null);
				emoji = EMOJI_FAILURE;
			}
		}
		// Reaction and progress note are finalized after the results are posted, so the 👀 mark
		// stays visible while posting is underway.
		tryReplaceEmojiOnMergeRequestNote(emoji);
		tryRemoveProgressNotice();
		return posted;
	}

	@Override
	public void postOneShotComment(EOneShotComment comment) throws ServiceCallException {
		// This scans every discussion on the merge request, so a marker token that occurs inside
		// another comment's text also counts as present.
		if (hasComment(comment.dedupMarkerToken())) {
			LOGGER.debug(
					"Skipping one-shot comment {} on MR {}!{}: already present.", comment, repositoryPath,
					mergeRequestIid
			);
			return;
		}
		// NOTE: The dedup marker must be at the first not whitespace character, otherwise it is output raw in the GitLab comment view.
		String body = AiReviewCommentBodies.buildHtmlInvisibleMarker(comment.dedupMarkerToken()) + "\n\n" + comment.body();
		client.createMergeRequestDiscussion(repositoryPath, mergeRequestIid, new GitLabNote(body));
	}

	private boolean hasComment(String dedupMarkerToken) throws ServiceCallException {
		List<GitLabDiscussion> discussions =
				client.listOpenOrResolvedMergeRequestDiscussions(repositoryPath, mergeRequestIid);
		for (GitLabDiscussion discussion : discussions) {
			for (GitLabNote note : discussion.getNotes()) {
				if (note.getBody() != null && note.getBody().contains(dedupMarkerToken)) {
					return true;
				}
			}
		}
		return false;
	}

	// -- emoji / reaction awards --

	private void tryReplaceEmojiOnMergeRequestNote(String emojiName) {
		// Deletes only the reaction recorded in state; when no id is recorded the new emoji is
		// added beside whatever is already there.
		tryDeleteEmojiOnMergeRequestNote();
		tryAddEmojiToMergeRequestNote(emojiName);
	}

	private void tryDeleteEmojiOnMergeRequestNote() {
		long ackReactionId = state.getAckReactionId();
		if (ackReactionId == 0L) {
			return;
		}
		try {
			client.deleteAwardEmojiFromMergeRequestNote(
					repositoryPath, mergeRequestIid,
					triggerContext.triggerNoteId(), ackReactionId
			);
			// Reset only after a successful delete, so a failed delete can be retried by a later
			// replace.
			state.setAckReactionId(0L);
		} catch (ServiceCallException e) {
			// -> best effort
			LOGGER.debug(
					"Failed to remove received-ack reaction (award id {}) on MR {}!{}: {}",
					ackReactionId, repositoryPath, mergeRequestIid, e.getMessage()
			);
		}
	}

	private void tryAddEmojiToMergeRequestNote(String emojiName) {
		try {
			addEmojiToMergeRequestNote(emojiName);
		} catch (ServiceCallException e) {
			// -> marker reactions are cosmetic (e.g. the user removed the trigger comment)
			LOGGER.warn(
					"Failed to mark the agentic review as {} on MR {}!{}: {}",
					emojiName, repositoryPath, mergeRequestIid, e.getMessage()
			);
		}
	}

	private void addEmojiToMergeRequestNote(String emojiName) throws ServiceCallException {
		try {
			GitLabAwardEmoji awarded = client.addAwardEmojiToMergeRequestNote(
					repositoryPath, mergeRequestIid,
					triggerContext.triggerNoteId(), emojiName
			);
			long ackReactionId = awarded.id();
			// The recorded id is overwritten by each added reaction, so after a replace it points
			// at the ✅/❌ award instead of 👀.
			state.setAckReactionId(ackReactionId);
		} catch (ServiceCallException e) {
			// Anything other than the duplicate-award 404 is propagated; for the initial 👀 this
			// surfaces to the caller of handleTriggeringCommentReceived.
			if (!isDuplicateAwardRejection(e)) {
				throw e;
			}
			// -> the note already carries this reaction (e.g. added by a prior attempt of this job)
			//  -> link to the existing reaction
			LOGGER.debug(
					"The {} reaction is already present on note {} on MR {}!{}.", emojiName,
					triggerContext.triggerNoteId(), repositoryPath, mergeRequestIid
			);
			if (!EMOJI_RECEIVED.equals(emojiName)) {
				// -> our own success/failure reaction is already in place: nothing to clean up
				state.setAckReactionId(0L);
			} else {
				// When the duplicate 👀 cannot be traced to this bot, the original rejection is
				// rethrown rather than linking some other user's reaction.
				long existingAckId = findOwnReceivedAck()
						.orElseThrow(() -> e);
				state.setAckReactionId(existingAckId);
			}
		}
	}

	/**
	 * Finds this bot's existing received-ack reaction on the trigger note, so a retried
	 * job can link to (and eventually replace) a prior attempt's reaction.
	 */
	private Optional<Long> findOwnReceivedAck() throws ServiceCallException {
		// Looked up on each call, so the filter matches the account the client is authenticated
		// as.
		String botUsername = client.getCurrentUserName();
		return client.listAwardEmojiForMergeRequestNote(
				             repositoryPath, mergeRequestIid, triggerContext.triggerNoteId()
		             ).stream()
		             .filter(award -> EMOJI_RECEIVED.equals(award.name()))
		             .filter(award -> award.user() != null && botUsername.equals(award.user().username()))
		             .map(GitLabAwardEmoji::id)
		             .findFirst();
	}

	private static boolean isDuplicateAwardRejection(ServiceCallException exception) {
		// GitLab reports an already-taken award name with status 404, the same status as a missing
		// note, so the body text tells the two apart.
		return exception.getStatusCode() == 404
				&& exception.getResponseBody() != null
				&& exception.getResponseBody().contains(DUPLICATE_AWARD_MESSAGE);
	}

	// -- progress note ------------------------------------------------------

	private void tryPostProgressNotice() {
		// Without a Melnevo link there is nothing useful to show, so no progress note is posted
		// and its id stays 0.
		if (melnevoMergeRequestUrl == null) {
			return;
		}
		long progressNoteId = tryReplyToTriggerDiscussion(AiReviewCommentBodies.buildInProgressBody(
				melnevoMergeRequestUrl
		));
		// A failed post stores 0, which makes tryRemoveProgressNotice a no-op later.
		state.setProgressNoteId(progressNoteId);
	}

	private void tryRemoveProgressNotice() {
		long progressNoteId = state.getProgressNoteId();
		if (progressNoteId == 0L) {
			return;
		}
		try {
			client.deleteMergeRequestNote(repositoryPath, mergeRequestIid, progressNoteId);
			// Reset only on success, so a failed delete leaves the id in state for a later removal
			// attempt.
			state.setProgressNoteId(0L);
		} catch (ServiceCallException e) {
			LOGGER.warn(
					"Failed to remove the agentic review progress note on MR {}!{}: {}",
					repositoryPath, mergeRequestIid, e.getMessage()
			);
		}
	}

	// -- posting ------------------------------------------------------------

	/**
	 * Posts {@code message} as a reply on the triggering comment's discussion —
	 * a new top-level discussion is created if that discussion can't be resolved.
	 *
	 * @return the id of the posted note, or 0 if nothing could be posted
	 */
	private long tryReplyToTriggerDiscussion(String message) {
		try {
			// Falling back to a new top-level discussion means the message is still posted when
			// the trigger's thread is gone or its lookup fails.
			String discussionId = resolveTriggerDiscussionId().orElse(null);
			if (discussionId != null) {
				return client.replyToMergeRequestDiscussion(repositoryPath, mergeRequestIid, discussionId, message)
				             .getId();
			}
			GitLabDiscussion discussion = client.createMergeRequestDiscussion(
					repositoryPath, mergeRequestIid, new GitLabNote(message)
			);
			return discussion.getFirstNoteId();
		} catch (ServiceCallException e) {
			LOGGER.warn(
					"Failed to post reply on MR {}!{}: {}", repositoryPath, mergeRequestIid, e.getMessage()
			);
			return 0L;
		}
	}

	private Optional<String> resolveTriggerDiscussionId() {
		// A discussion id carried in the trigger context skips the list request entirely.
		if (triggerContext.triggerDiscussionId() != null) {
			return Optional.of(triggerContext.triggerDiscussionId());
		}
		try {
			List<GitLabDiscussion> discussions =
					client.listOpenOrResolvedMergeRequestDiscussions(repositoryPath, mergeRequestIid);
			return findDiscussionIdContainingNote(discussions, triggerContext.triggerNoteId());
		} catch (ServiceCallException e) {
			// -> fall back to a top-level comment
			LOGGER.warn(
					"Couldn't resolve the trigger comment's discussion on MR {}!{}: {}. Falling back to a top-level comment.",
					repositoryPath, mergeRequestIid, e.getMessage()
			);
			return Optional.empty();
		}
	}

	private static Optional<String> findDiscussionIdContainingNote(
			List<GitLabDiscussion> discussions, long noteId
	) {
		for (GitLabDiscussion discussion : discussions) {
			for (GitLabNote note : discussion.getNotes()) {
				if (note.getId() == noteId) {
					return Optional.of(discussion.getId());
				}
			}
		}
		return Optional.empty();
	}
}
