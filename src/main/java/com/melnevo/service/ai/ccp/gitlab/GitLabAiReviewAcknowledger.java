package com.melnevo.service.ai.ccp.gitlab;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.index.repository.git.gitlab.GitLabClient;
import com.melnevo.index.repository.git.gitlab.data.GitLabAwardEmoji;
import com.melnevo.service.ai.ccp.IAiReviewAcknowledger;

import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jspecify.annotations.NullMarked;

/// Acknowledges a GitLab AI review trigger with award emojis on the merge request comment that started it.
///
/// A "received" emoji is added when the trigger is picked up. Once the review finishes, that emoji can be removed and
/// replaced by an emoji for the outcome (success or failure).
///
/// GitLab answers with `404 Award Emoji Name has already been taken` when the same award is added to a comment twice.
/// That case is tolerated: for the "received" emoji the id of the existing award of the current user is returned, for
/// outcome emojis 0 is returned.
@NullMarked
public class GitLabAiReviewAcknowledger implements IAiReviewAcknowledger {

	private static final String DUPLICATE_AWARD_MESSAGE = "Award Emoji Name has already been taken";

	/// Signals that the trigger was received.
	public static final String EMOJI_RECEIVED = "eyes";
	public static final String EMOJI_SUCCESS = "white_check_mark";
	public static final String EMOJI_FAILURE = "x";
	public static final String EMOJI_OUTDATED = "ballot_box_with_check";

	private static final Logger LOGGER = LogManager.getLogger();

	private final GitLabClient client;
	private final String repositoryPath;
	private final long mergeRequestIid;
	private final long triggerNoteId;

	public GitLabAiReviewAcknowledger(GitLabClient client, String repositoryPath, long mergeRequestIid,
									  long triggerNoteId) {
		this.client = client;
		this.repositoryPath = repositoryPath;
		this.mergeRequestIid = mergeRequestIid;
		this.triggerNoteId = triggerNoteId;
	}

	@Override
	public long postReceived() throws ServiceCallException {
		return postAwardEmojiToMergeRequestNote(EMOJI_RECEIVED);
	}

	@Override
	public void replaceWithOutcome(long receivedAckId, EOutcome outcome) throws ServiceCallException {
		try {
			// A failed removal is only logged, so the outcome emoji is still posted; the trigger
			// comment may then show both the received and the outcome emoji.
			client.deleteAwardEmojiFromMergeRequestNote(repositoryPath, mergeRequestIid, triggerNoteId, receivedAckId);
		} catch (ServiceCallException e) {
			LOGGER.debug("Failed to remove received-ack reaction (award id {}) on MR {}!{}: {}",
					receivedAckId, repositoryPath, mergeRequestIid, e.getMessage());
		}
		postOutcome(outcome);
	}

	@Override
	public void postOutcome(EOutcome outcome) throws ServiceCallException {
		postAwardEmojiToMergeRequestNote(emojiNameFor(outcome));
	}

	private long postAwardEmojiToMergeRequestNote(String emojiName) throws ServiceCallException {
		try {
			GitLabAwardEmoji awarded =
					client.addAwardEmojiToMergeRequestNote(repositoryPath, mergeRequestIid, triggerNoteId, emojiName);
			return awarded.id();
		} catch (ServiceCallException e) {
			if (!isDuplicateAwardRejection(e)) {
				throw e;
			}
			LOGGER.debug("The {} reaction is already present on note {} on MR {}!{}.",
					emojiName, triggerNoteId, repositoryPath, mergeRequestIid);
			// Only the received emoji needs a real id, because only that one is later passed back
			// for deletion; 0 stands for "no id" for outcome emojis.
			if (!EMOJI_RECEIVED.equals(emojiName)) {
				return 0L;
			}
			// If the existing award belongs to another user, no own award is found and the
			// original duplicate rejection is rethrown.
			return findOwnReceivedAck().orElseThrow(() -> e);
		}
	}

	/// Finds the current user's existing "received" award on the trigger note, so the caller still gets a valid award
	/// id when the award was already present.
	private Optional<Long> findOwnReceivedAck() throws ServiceCallException {
		String botUsername = client.getCurrentUserName();
		// Both filters are needed: another user may have added the same emoji, and deleting by
		// that award's id would not remove ours.
		return client.listAwardEmojiForMergeRequestNote(repositoryPath, mergeRequestIid, triggerNoteId).stream()
				.filter(award -> EMOJI_RECEIVED.equals(award.name()))
				.filter(award -> award.user() != null && botUsername.equals(award.user().username()))
				.map(GitLabAwardEmoji::id)
				.findFirst();
	}

	private static String emojiNameFor(EOutcome outcome) {
		// The switch has no default, so a new outcome constant makes this a compile error until it
		// gets an emoji.
		return switch (outcome) {
			case SUCCESS -> EMOJI_SUCCESS;
			case FAILURE -> EMOJI_FAILURE;
		};
	}

	/// Returns true for `404 Award Emoji Name has already been taken`. Other 404 responses are not treated as
	/// "already present" and are propagated by the caller.
	private static boolean isDuplicateAwardRejection(ServiceCallException exception) {
		// Both the status and the message text must match; a 404 for a missing note or merge
		// request must still propagate.
		return exception.getStatusCode() == 404
				&& exception.getResponseBody() != null
				&& exception.getResponseBody().contains(DUPLICATE_AWARD_MESSAGE);
	}
}
