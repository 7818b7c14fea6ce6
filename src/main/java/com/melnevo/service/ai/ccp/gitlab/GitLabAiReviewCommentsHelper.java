package com.melnevo.service.ai.ccp.gitlab;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.index.ai.merge_request.response.AiReviewFinding;
import com.melnevo.index.ai.merge_request.response.AiReviewResponse;
import com.melnevo.index.repository.git.gitlab.GitLabClient;
import com.melnevo.index.repository.git.gitlab.data.GitLabChange;
import com.melnevo.index.repository.git.gitlab.data.GitLabDiscussion;
import com.melnevo.index.repository.git.gitlab.data.GitLabMergeRequest;
import com.melnevo.index.repository.git.gitlab.data.GitLabNote;
import com.melnevo.index.repository.git.gitlab.data.GitLabPosition;
import com.melnevo.service.ai.ccp.AiReviewCommentBodies;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Helper that posts the AI-review findings as inline GitLab discussions and builds the summary note body. Each
 * comment carries an invisible HTML marker with the review id (built via
 * {@link AiReviewCommentBodies#buildHtmlInvisibleMarker(String)}).
 */
@NullMarked
final class GitLabAiReviewCommentsHelper {

	private static final Logger LOGGER = LogManager.getLogger();

	private GitLabAiReviewCommentsHelper() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Posts each finding of the response as a new discussion anchored to the changed code line identified by
	 * {@link AiReviewFinding#startLine()}. Findings that cannot be anchored to the diff, or that GitLab rejects, are
	 * logged and skipped, and the remaining findings are still posted.
	 *
	 * @return the ids of the discussions GitLab accepted, in the order they appear in the response
	 * @throws ServiceCallException if the merge request has no diff refs or cannot be loaded
	 */
	static List<String> postFindingsInline(GitLabClient client, String repositoryPath, long mergeRequestIid,
			AiReviewResponse response, @Nullable String melnevoMergeRequestUrl) throws ServiceCallException {
		// The merge request is loaded once with its changes so every finding is matched against
		// the same diff snapshot instead of refetching per finding.
		GitLabMergeRequest mergeRequest = client.getMergeRequestWithChanges(repositoryPath, mergeRequestIid);
		// Without diff refs no position can be built for any finding, so the whole call fails
		// rather than skipping each finding one by one.
		if (mergeRequest.diffRefs() == null) {
			throw new ServiceCallException("Merge request " + repositoryPath + "!" + mergeRequestIid
					+ " has no diff refs; cannot post inline review comments.");
		}

		// Only ids GitLab accepted are collected; its size is the inline count reported in the
		// summary, so skipped findings lower that count.
		List<String> postedDiscussionIds = new ArrayList<>();
		for (AiReviewFinding finding : response.findings()) {
			tryPostFindingInline(client, repositoryPath, mergeRequest, finding, response.id(),
					melnevoMergeRequestUrl).ifPresent(postedDiscussionIds::add);
		}
		return postedDiscussionIds;
	}

	/** Builds the MR-level summary note body. */
	static String buildSummaryBody(AiReviewResponse response, int postedInlineCount,
			@Nullable String melnevoMergeRequestUrl) {
		return AiReviewCommentBodies.buildSummaryBody(buildReviewIdMarker(response.id()), response, postedInlineCount,
				melnevoMergeRequestUrl);
	}

	/**
	 * Posts a single finding as an inline discussion and returns its id, or empty if the file is not in the diff, its
	 * diff is empty or binary, or GitLab rejects the comment.
	 */
	private static Optional<String> tryPostFindingInline(GitLabClient client, String repositoryPath,
			GitLabMergeRequest mergeRequest, AiReviewFinding finding, String reviewId,
			@Nullable String melnevoMergeRequestUrl) {
		// Uses the merge request's id from the loaded object for the log lines and the discussion
		// call, not the iid passed to the public method.
		long mergeRequestIid = mergeRequest.id();
		Optional<GitLabChange> matchedChange = findChangeForPath(mergeRequest, finding.filePath());
		if (matchedChange.isEmpty()) {
			LOGGER.warn(
					"Skipping inline review comment on {}:{} for MR {}!{}: the file is not part of the " +
							"merge request's diff.",
					finding.filePath(), finding.startLine(), repositoryPath, mergeRequestIid);
			return Optional.empty();
		}
		GitLabChange change = matchedChange.get();
		// Empty or binary diffs have no text lines to anchor to, so posting would only be rejected
		// by GitLab.
		if (change.isDiffEmpty() || change.isDiffForBinaryFile()) {
			LOGGER.warn(
					"Skipping inline review comment on {}:{} for MR {}!{}: the file's diff is empty or binary.",
					finding.filePath(), finding.startLine(), repositoryPath, mergeRequestIid);
			return Optional.empty();
		}
		// The position is tied to the new-side line of the finding; a line outside the diff hunks
		// is caught below as a rejected call.
		GitLabPosition position = GitLabPosition.createTextPosition(mergeRequest, change, finding.startLine());
		String body = AiReviewCommentBodies.buildInlineCommentBody(buildReviewIdMarker(reviewId), finding,
				melnevoMergeRequestUrl);
		GitLabNote note = new GitLabNote(body, position);
		// A failure here is logged and swallowed so one bad finding does not stop the others from
		// being posted.
		try {
			GitLabDiscussion discussion = client.createMergeRequestDiscussion(repositoryPath, mergeRequestIid, note);
			return Optional.of(discussion.getId());
		} catch (ServiceCallException e) {
			LOGGER.warn(
					"GitLab rejected inline review comment on {}:{} for MR {}!{}: {}. Skipping the comment; " +
							"the engine likely produced a line outside the file's diff.",
					finding.filePath(), finding.startLine(), repositoryPath, mergeRequestIid, e.getMessage());
			return Optional.empty();
		}
	}

	/**
	 * Finds the change for the given file path in the merge request's diff. The comparison is against the new path
	 * of the {@link GitLabChange}.
	 */
	private static Optional<GitLabChange> findChangeForPath(GitLabMergeRequest mergeRequest, String filePath) {
		// A null change list counts as empty, so every finding is then skipped as not part of the
		// diff. Only the new path is compared, so a finding on a renamed file's old path finds no
		// change; the first match wins for duplicates.
		return CollectionUtils.emptyIfNull(mergeRequest.changes()).stream()
				.filter(change -> filePath.equals(change.getNewPath())).findFirst();
	}

	/**
	 * Summary and inline comments share this marker prefix, which lets comments from one review be
	 * found again by review id.
	 */
	private static String buildReviewIdMarker(String reviewId) {
		return AiReviewCommentBodies.buildHtmlInvisibleMarker("melnevo-ai-review:" + reviewId);
	}

}
