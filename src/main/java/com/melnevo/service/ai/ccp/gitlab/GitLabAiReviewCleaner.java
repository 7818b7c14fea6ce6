/*
 * Removes the artifacts of an earlier AI review run from a GitLab merge request while keeping
 * inline threads that a human has answered. cleanupPrevious fetches the current discussions once
 * and passes that one snapshot both to inline cleanup and to the trigger lookup. Deletions go
 * through tryDeleteNote, which logs and swallows failures. The trigger comment gets a reply, and
 * then the bot's success reaction on it is swapped for EMOJI_OUTDATED. A ServiceCallException
 * reaches the caller only from the initial discussion listing.
 */
package com.melnevo.service.ai.ccp.gitlab;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.index.ai.merge_request.AiMergeRequestReviewEntry;
import com.melnevo.index.repository.git.gitlab.GitLabClient;
import com.melnevo.index.repository.git.gitlab.data.GitLabAwardEmoji;
import com.melnevo.index.repository.git.gitlab.data.GitLabDiscussion;
import com.melnevo.index.repository.git.gitlab.data.GitLabNote;
import com.melnevo.service.ai.ccp.IAiReviewCleaner;

import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jspecify.annotations.NullMarked;

/**
 * GitLab implementation of {@link IAiReviewCleaner}. Deletes previous artifacts that
 * have no user reply, keeps the others, and marks the previous trigger comment as outdated.
 */
@NullMarked
public class GitLabAiReviewCleaner implements IAiReviewCleaner {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Reaction used to mark an outdated AI review run ("ballot_box_with_check" — ☑️). */
	public static final String EMOJI_OUTDATED = "ballot_box_with_check";

	private final GitLabClient client;
	private final String repositoryPath;
	private final long mergeRequestIid;
	/**
	 * Bot identity used to tell the bot's own notes and reactions apart from human ones.
	 */
	private final String botUsername;

	public GitLabAiReviewCleaner(GitLabClient client, String repositoryPath, long mergeRequestIid, String botUsername) {
		this.client = client;
		this.repositoryPath = repositoryPath;
		this.mergeRequestIid = mergeRequestIid;
		this.botUsername = botUsername;
	}

	@Override
	public void cleanupPrevious(AiMergeRequestReviewEntry previousEntry) throws ServiceCallException {
		// Returning here skips the discussion listing as well, so a run that posted nothing makes
		// no API calls.
		if (!previousEntry.hasPostedArtifacts()) {
			return;
		}
		// Any stored discussion id that is absent from this list is silently ignored, since only
		// listed discussions are visited.
		List<GitLabDiscussion> currentDiscussions =
				client.listOpenOrResolvedMergeRequestDiscussions(repositoryPath, mergeRequestIid);

		// Inline findings: delete those without a user reply, keep the rest.
		Set<String> previousDiscussionIds = new HashSet<>(previousEntry.postedDiscussionIds());
		if (!previousDiscussionIds.isEmpty()) {
			cleanupInlineDiscussions(currentDiscussions, previousDiscussionIds);
		}

		// Summary note: always delete (it's the bot's note, never contains human replies).
		if (previousEntry.summaryNoteId() != 0L) {
			tryDeleteNote(previousEntry.summaryNoteId(), "summary");
		}

		// Trigger comment: deliberately NOT deleted (human-authored, audit trail),
		// but recorded as outdated via a thread reply + swapping the success check mark for the
		// outdated emoji, so it's immediately visible the review is no longer current.
		markTriggerCommentOutdated(previousEntry.triggerCommentId(), currentDiscussions);
	}

	private void cleanupInlineDiscussions(List<GitLabDiscussion> currentDiscussions, Set<String> previousDiscussionIds) {
		for (GitLabDiscussion discussion : currentDiscussions) {
			// Discussions not posted by the previous run, including human threads, are never
			// touched.
			if (!previousDiscussionIds.contains(discussion.getId())) {
				continue;
			}
			// A thread is kept whole as soon as one non-system note has another author. Otherwise
			// every note in it, bot follow-ups included, is deleted.
			if (hasNonBotReply(discussion)) {
				LOGGER.debug("Keeping AI discussion {} on MR {}!{}: a user has replied.", discussion.getId(),
						repositoryPath, mergeRequestIid);
				continue;
			}
			for (GitLabNote note : discussion.getNotes()) {
				// Each note is deleted on its own, and a failed deletion does not stop the
				// remaining ones.
				tryDeleteNote(note.getId(), "inline note in discussion " + discussion.getId());
			}
		}
	}

	private void markTriggerCommentOutdated(long triggerCommentId, List<GitLabDiscussion> currentDiscussions) {
		// An id of 0 means no trigger comment was recorded, so there is nothing to mark.
		if (triggerCommentId == 0L) {
			return;
		}
		// The reply endpoint needs a discussion id, so the snapshot is scanned for the note. For
		// example, trigger note 42 inside discussion "abc" yields "abc".
		Optional<String> triggerDiscussionId = findDiscussionContainingNote(currentDiscussions, triggerCommentId);
		if (triggerDiscussionId.isEmpty()) {
			// -> the trigger comment is gone -> nothing to mark outdated
			LOGGER.debug("Previous trigger comment {} on MR {}!{} no longer exists; skipping outdated marking.",
					triggerCommentId, repositoryPath, mergeRequestIid);
			return;
		}
		// A failed reply is only logged, and the reaction swap below still runs.
		try {
			client.replyToMergeRequestDiscussion(repositoryPath, mergeRequestIid, triggerDiscussionId.get(),
					"This agentic review is outdated — a newer review replaced it and its comments that had no reply were removed.");
		} catch (ServiceCallException e) {
			LOGGER.debug("Failed to post outdated-review reply on trigger comment {} on MR {}!{}: {}",
					triggerCommentId, repositoryPath, mergeRequestIid, e.getMessage());
		}
		swapSuccessReactionForOutdated(triggerCommentId);
	}

	private void swapSuccessReactionForOutdated(long triggerCommentId) {
		try {
			List<GitLabAwardEmoji> awards = client.listAwardEmojiForMergeRequestNote(repositoryPath,
					mergeRequestIid, triggerCommentId);
			for (GitLabAwardEmoji award : awards) {
				if (!GitLabAiReviewCommentAwarePoster.EMOJI_SUCCESS.equals(award.name())) {
					continue;
				}
				// A matching emoji awarded by a human, or one with no user attached, is left in
				// place.
				if (award.user() == null || !botUsername.equals(award.user().username())) {
					continue;
				}
				// The delete runs before the add. If the delete throws, the add is skipped and the
				// check mark stays. If the add throws, the note is left with neither reaction.
				client.deleteAwardEmojiFromMergeRequestNote(repositoryPath, mergeRequestIid, triggerCommentId,
						award.id());
				client.addAwardEmojiToMergeRequestNote(repositoryPath, mergeRequestIid, triggerCommentId,
						EMOJI_OUTDATED);
				// Only the first matching bot award is swapped.
				return;
			}
		} catch (ServiceCallException e) {
			LOGGER.debug("Failed to swap success reaction for outdated on trigger comment {} on MR {}!{}: {}",
					triggerCommentId, repositoryPath, mergeRequestIid, e.getMessage());
		}
	}

	private static Optional<String> findDiscussionContainingNote(List<GitLabDiscussion> discussions, long noteId) {
		for (GitLabDiscussion discussion : discussions) {
			for (GitLabNote note : discussion.getNotes()) {
				if (note.getId() == noteId) {
					return Optional.of(discussion.getId());
				}
			}
		}
		return Optional.empty();
	}

	private boolean hasNonBotReply(GitLabDiscussion discussion) {
		for (GitLabNote note : discussion.getNotes()) {
			// System notes are skipped so they never count as user replies.
			if (note.isSystemNote()) {
				continue;
			}
			// A note with a missing username also counts as a non-bot reply, because equals
			// returns false.
			if (!this.botUsername.equals(note.getUsername())) {
				return true;
			}
		}
		return false;
	}

	private void tryDeleteNote(long noteId, String description) {
		try {
			client.deleteMergeRequestNote(repositoryPath, mergeRequestIid, noteId);
		} catch (ServiceCallException e) {
			// A 404 means the note is already gone and is treated as done. Any other failure is
			// logged as a warning and swallowed.
			if (e.isHttp404()) {
				LOGGER.debug("Previous AI {} (id {}) on MR {}!{} was already removed.", description, noteId,
						repositoryPath, mergeRequestIid);
				return;
			}
			LOGGER.warn("Failed to delete previous AI {} (id {}) on MR {}!{}. " +
							"It stays on the merge request and won't be retried, because its artifact id is cleared once this cleanup pass returns.",
					description, noteId, repositoryPath, mergeRequestIid, e);
		}
	}
}
