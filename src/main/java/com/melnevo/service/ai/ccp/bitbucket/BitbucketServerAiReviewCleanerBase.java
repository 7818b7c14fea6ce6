package com.melnevo.service.ai.ccp.bitbucket;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.index.ai.merge_request.AiMergeRequestReviewEntry;
import com.melnevo.index.repository.git.common.PlatformRepositoryIdentifier;
import com.melnevo.index.repository.git.bitbucket.server.client.BitbucketServerClient;
import com.melnevo.index.repository.git.bitbucket.server.model.insights.EBitbucketServerCodeInsightReportKey;
import com.melnevo.index.repository.git.bitbucket.server.model.pull_requests.comments.BitbucketServerPullRequestComment;
import com.melnevo.service.ai.ccp.IAiReviewCleaner;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jspecify.annotations.NullMarked;

/**
 * Cleans up a superseded Bitbucket agentic review: the previous review's inline and summary
 * comments, the Code Insights report of the previous review, and the trigger comment, which is
 * marked as outdated.
 * <p>
 * A human reply moves a comment thread into the developer's court, so replied-to comments are kept.
 * <p>
 * Deleting comments and the report is best effort: failures are logged and don't stop the cleanup.
 */
@NullMarked
public abstract class BitbucketServerAiReviewCleanerBase implements IAiReviewCleaner {

	private static final Logger LOGGER = LogManager.getLogger();

	protected final BitbucketServerClient client;
	protected final PlatformRepositoryIdentifier repositoryIdentifier;
	protected final long pullRequestId;

	private final String botUsername;

	protected BitbucketServerAiReviewCleanerBase(BitbucketServerClient client, String repositoryPath,
			long pullRequestId, String botUsername) {
		this.client = client;
		this.repositoryIdentifier = PlatformRepositoryIdentifier.fromRepositoryPath(repositoryPath);
		this.pullRequestId = pullRequestId;
		this.botUsername = botUsername;
	}

	@Override
	public void cleanupPrevious(AiMergeRequestReviewEntry previousEntry) throws ServiceCallException {
		// An entry that posted nothing has no comments, report or trigger to clean up, so no
		// client calls are made.
		if (!previousEntry.hasPostedArtifacts()) {
			return;
		}
		// Inline ids and the summary id are collected first so that all of them are checked
		// against a single fetch of the pull request's comments.
		List<CommentToCleanUp> commentsToCleanUp = collectCommentsToCleanUp(previousEntry);
		if (!commentsToCleanUp.isEmpty()) {
			deleteCommentsUnlessUsersReplied(commentsToCleanUp);
		}
		// The report is deleted even when no comments were collected, since it is addressed by
		// commit rather than by comment id.
		deleteCodeInsightsReport(previousEntry);
		// A trigger comment id of 0 means the previous review had no trigger comment, so there is
		// nothing to mark as outdated.
		if (previousEntry.triggerCommentId() == 0L) {
			return;
		}
		markTriggerCommentOutdated(previousEntry);
	}

	/**
	 * Marks the trigger comment of the previous review ({@link AiMergeRequestReviewEntry#triggerCommentId()})
	 * as outdated. Only called if the entry has a trigger comment id.
	 */
	protected abstract void markTriggerCommentOutdated(AiMergeRequestReviewEntry previousEntry);

	/**
	 * Deletes the previous agentic-review Code Insights report. A report that is already gone is not
	 * an error.
	 */
	private void deleteCodeInsightsReport(AiMergeRequestReviewEntry previousEntry) {
		String reportCommit = previousEntry.commit();
		if (reportCommit == null) {
			// The commit is required to address the report.
			return;
		}
		try {
			client.deleteCodeInsightReport(repositoryIdentifier, reportCommit,
					EBitbucketServerCodeInsightReportKey.AI_REVIEW);
		} catch (ServiceCallException e) {
			if (e.isHttp404()) {
				LOGGER.debug(
						"The previous agentic-review Code Insights report on commit {} for PR {}!{} is already gone.",
						reportCommit, repositoryIdentifier, pullRequestId, e);
			} else {
				LOGGER.warn(
						"Couldn't delete the previous agentic-review Code Insights report on commit {} for PR {}!{}: {}",
						reportCommit, repositoryIdentifier, pullRequestId, e.getMessage(), e);
			}
		}
	}

	private List<CommentToCleanUp> collectCommentsToCleanUp(AiMergeRequestReviewEntry previousEntry) {
		List<CommentToCleanUp> commentsToCleanUp = new ArrayList<>();
		for (String commentIdString : previousEntry.postedDiscussionIds()) {
			parseInlineCommentId(commentIdString).ifPresent(commentsToCleanUp::add);
		}
		// A summary id of 0 means no summary comment was posted.
		if (previousEntry.summaryNoteId() != 0L) {
			commentsToCleanUp.add(new CommentToCleanUp(previousEntry.summaryNoteId(), "summary"));
		}
		return commentsToCleanUp;
	}

	/**
	 * Posted ids are stored as strings; ids that aren't numeric can't be Bitbucket comment ids and are
	 * skipped with a warning.
	 */
	private Optional<CommentToCleanUp> parseInlineCommentId(String commentIdString) {
		try {
			return Optional.of(new CommentToCleanUp(Long.parseLong(commentIdString), "inline review comment"));
		} catch (NumberFormatException e) {
			LOGGER.warn(
					"Skipping cleanup of a previous AI inline review comment on PR {}!{}: '{}' is not a Bitbucket comment id.",
					repositoryIdentifier, pullRequestId, commentIdString);
			return Optional.empty();
		}
	}

	private void deleteCommentsUnlessUsersReplied(List<CommentToCleanUp> commentsToCleanUp)
			throws ServiceCallException {
		// One fetch serves every lookup; an id missing from this map is treated as already
		// deleted.
		Map<Long, BitbucketServerPullRequestComment> commentsById = fetchCommentsById();
		for (CommentToCleanUp commentToCleanUp : commentsToCleanUp) {
			BitbucketServerPullRequestComment comment = commentsById.get(commentToCleanUp.commentId());
			if (comment == null) {
				// Deleted already (for example by a developer or a previous cleanup pass).
				LOGGER.debug("Previous AI {} (id {}) on PR {}!{} no longer exists; skipping.", commentToCleanUp
								.description(),
						commentToCleanUp.commentId(), repositoryIdentifier, pullRequestId);
				continue;
			}
			// A thread that holds any human reply is kept whole, including the bot's own comments
			// in it.
			if (hasNonBotReply(comment)) {
				LOGGER.debug("Keeping AI {} (id {}) on PR {}!{}: a user has replied.",
						commentToCleanUp.description(), commentToCleanUp.commentId(), repositoryIdentifier,
						pullRequestId);
				continue;
			}
			deleteCommentTreeBestEffort(comment, commentToCleanUp.description());
		}
	}

	/**
	 * Fetches the pull request's comments once and indexes them, including all nested replies, by id.
	 */
	private Map<Long, BitbucketServerPullRequestComment> fetchCommentsById() throws ServiceCallException {
		Map<Long, BitbucketServerPullRequestComment> commentsById = new HashMap<>();
		// The traversal walks every reply level, because a reply's id can be the target of a later
		// lookup.
		Deque<BitbucketServerPullRequestComment> worklist = new ArrayDeque<>(
				client.getPullRequestComments(repositoryIdentifier, pullRequestId));
		while (!worklist.isEmpty()) {
			BitbucketServerPullRequestComment comment = worklist.pop();
			// putIfAbsent keeps the first copy seen if the same id turns up more than once.
			commentsById.putIfAbsent(comment.getId(), comment);
			worklist.addAll(comment.getReplies());
		}
		return commentsById;
	}

	private boolean hasNonBotReply(BitbucketServerPullRequestComment comment) {
		Deque<BitbucketServerPullRequestComment> worklist = new ArrayDeque<>(comment.getReplies());
		while (!worklist.isEmpty()) {
			BitbucketServerPullRequestComment reply = worklist.pop();
			// The search looks through nested replies, not just direct ones, and stops at the
			// first author that is not the bot.
			if (!isBotAuthored(reply)) {
				return true;
			}
			worklist.addAll(reply.getReplies());
		}
		return false;
	}

	private boolean isBotAuthored(BitbucketServerPullRequestComment comment) {
		BitbucketServerPullRequestComment.Author author = comment.getAuthor();
		// A comment with no author counts as non-bot, so it keeps the thread alive. The slug is
		// compared with the bot name ignoring case.
		return author != null && botUsername.equalsIgnoreCase(author.slug());
	}

	/**
	 * Deletes the comment together with all its replies, each reply before its parent. Failures are
	 * logged, not thrown.
	 */
	private void deleteCommentTreeBestEffort(BitbucketServerPullRequestComment comment, String description) {
		List<BitbucketServerPullRequestComment> parentsFirst = new ArrayList<>();
		Deque<BitbucketServerPullRequestComment> worklist = new ArrayDeque<>(List.of(comment));
		while (!worklist.isEmpty()) {
			BitbucketServerPullRequestComment current = worklist.pop();
			parentsFirst.add(current);
			worklist.addAll(current.getReplies());
		}
		// The parents-first list is reversed so that every reply is deleted before the comment it
		// answers.
		for (BitbucketServerPullRequestComment toDelete : parentsFirst.reversed()) {
			try {
				// The version is passed with each delete; it comes from the single fetch made
				// before the deletions.
				client.deletePullRequestComment(repositoryIdentifier, pullRequestId, toDelete.getId(),
						toDelete.getVersion());
			} catch (ServiceCallException e) {
				// A 404 means someone else already removed the comment, so the pass goes on
				// quietly.
				if (e.isHttp404()) {
					// Already deleted.
					LOGGER.debug("Previous AI {} (id {}) on PR {}!{} was already removed.", description,
							toDelete.getId(), repositoryIdentifier, pullRequestId, e);
				} else {
					LOGGER.warn(
							"Failed to delete previous AI {} (id {}) on PR {}!{}. It stays on the pull request"
									+ " and won't be retried, because its artifact id is cleared once this cleanup pass returns.",
							description, toDelete.getId(), repositoryIdentifier, pullRequestId, e);
				}
			}
		}
	}

	private record CommentToCleanUp(long commentId, String description) {
	}
}
