/*
 * Publishes an AI review to one GitLab merge request and handles related notices: inline findings
 * on diff lines, a summary, a progress notice that can be deleted later, plain replies, and
 * one-shot comments that are posted only once. The constructor fixes the repository, merge request
 * and optional trigger comment used by every call. postReview loads the merge request with its
 * changes once, posts each finding against that diff, and then posts the summary using the count
 * of findings that actually landed. Summary, progress and reply posts go into the trigger's
 * discussion when one can be resolved, and otherwise start a new top-level discussion.
 */
package com.melnevo.service.ai.ccp.gitlab;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.index.ai.merge_request.response.AiReviewFinding;
import com.melnevo.index.ai.merge_request.response.AiReviewResponse;
import com.melnevo.index.ai.merge_request.response.EAiReviewFindingSeverity;
import com.melnevo.index.repository.git.gitlab.GitLabClient;
import com.melnevo.index.repository.git.gitlab.data.GitLabChange;
import com.melnevo.index.repository.git.gitlab.data.GitLabDiscussion;
import com.melnevo.index.repository.git.gitlab.data.GitLabMergeRequest;
import com.melnevo.index.repository.git.gitlab.data.GitLabNote;
import com.melnevo.index.repository.git.gitlab.data.GitLabPosition;
import com.melnevo.service.ai.ccp.IAiReviewPoster;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/// Posts an agentic review back to GitLab.
///
/// - **Findings** are posted as inline review comments, anchored to the lines the agent referenced.
/// - The **summary** is posted as a reply in the discussion of the comment that triggered the review. If that
///   discussion is not known, the summary is posted as a new top-level discussion.
@NullMarked
public class GitLabAiReviewPoster implements IAiReviewPoster {

	private static final Logger LOGGER = LogManager.getLogger();

	private final GitLabClient client;
	private final String repositoryPath;
	private final long mergeRequestIid;
	private final long triggerNoteId;
	/**
	 * Because this field is final and never filled in later, a null value makes each threaded post
	 * list the merge request's discussions again to find the trigger.
	 */
	private final @Nullable String triggerDiscussionId;

	public GitLabAiReviewPoster(GitLabClient client, String repositoryPath, long mergeRequestIid) {
		// Passing a note id of 0 and no discussion means every threaded post from this instance
		// opens a new top-level discussion.
		this(client, repositoryPath, mergeRequestIid, 0L, null);
	}

	/// If `triggerDiscussionId` is null, the discussion is looked up from `triggerNoteId` whenever it is needed. A
	/// `triggerNoteId` of 0 means "no trigger comment".
	public GitLabAiReviewPoster(GitLabClient client, String repositoryPath, long mergeRequestIid,
								long triggerNoteId, @Nullable String triggerDiscussionId) {
		this.client = client;
		this.repositoryPath = repositoryPath;
		this.mergeRequestIid = mergeRequestIid;
		this.triggerNoteId = triggerNoteId;
		this.triggerDiscussionId = triggerDiscussionId;
	}

	/// Posts findings as inline review comments, then posts the summary.
	///
	/// Findings are posted one at a time. If a finding cannot be anchored (file not in the diff, empty or binary
	/// diff, or GitLab rejects the position), the finding is logged and skipped. The remaining findings and the
	/// summary still get posted.
	@Override
	public IAiReviewPoster.PostedArtifacts postReview(AiReviewResponse response, @Nullable String melnevoMergeRequestUrl) throws ServiceCallException {
		// The diff refs are checked before anything is posted, so a missing diff leaves the merge
		// request untouched instead of posting only a summary.
		GitLabMergeRequest mergeRequest = client.getMergeRequestWithChanges(repositoryPath, mergeRequestIid);
		if (mergeRequest.diffRefs() == null) {
			throw new ServiceCallException("Merge request " + repositoryPath + "!" + mergeRequestIid
					+ " has no diff refs; cannot post inline review comments.");
		}

		List<String> postedDiscussionIds = new ArrayList<>();
		// Findings are posted before the summary so the summary can state how many inline comments
		// succeeded; a skipped finding adds no id.
		for (AiReviewFinding finding : response.findings()) {
			tryPostFindingInline(finding, response.id(), mergeRequest, melnevoMergeRequestUrl)
					.ifPresent(postedDiscussionIds::add);
		}
		// For example, 5 findings with 3 anchored give a count of 3, and the summary then says
		// only 3 could be posted inline.
		long summaryNoteId = postSummary(response, postedDiscussionIds.size(), melnevoMergeRequestUrl);
		return new IAiReviewPoster.PostedArtifacts(summaryNoteId, List.copyOf(postedDiscussionIds));
	}

	@Override
	public void postReply(String message) throws ServiceCallException {
		// Resolution can make a network call, but its failures are logged and read as empty, so
		// this method falls back rather than failing.
		Optional<String> discussionId = resolveTriggerDiscussionId();
		if (discussionId.isPresent()) {
			client.replyToMergeRequestDiscussion(repositoryPath, mergeRequestIid, discussionId.get(), message);
			return;
		}
		// No trigger discussion found, so fall back to a top-level comment.
		client.createMergeRequestDiscussion(repositoryPath, mergeRequestIid, new GitLabNote(message));
	}

	@Override
	public long postProgressNotice(String melnevoAiReviewUrl) throws ServiceCallException {
		// The format call binds to the second literal only, which holds the placeholder. The
		// returned note id can be passed to deleteComment later to remove the notice.
		return postThreadedUnderTrigger("Agentic review is running. This may take a while." +
				" Check [Melnevo's Merge Request View](%s) for progress."
						.formatted(melnevoAiReviewUrl));
	}

	@Override
	public void deleteComment(long commentId) throws ServiceCallException {
		client.deleteMergeRequestNote(repositoryPath, mergeRequestIid, commentId);
	}

	@Override
	public void postOnce(IAiReviewPoster.EOneShotComment comment) throws ServiceCallException {
		// The marker is written at the top of the posted body, so a later call with the same
		// comment finds it in any open or resolved discussion and posts nothing.
		if (hasComment(comment.dedupMarker())) {
			LOGGER.debug("Skipping one-shot comment {} on MR {}!{}: already present.",
					comment, repositoryPath, mergeRequestIid);
			return;
		}
		String body = comment.dedupMarker() + "\n\n" + comment.body();
		client.createMergeRequestDiscussion(repositoryPath, mergeRequestIid, new GitLabNote(body));
	}

	private Optional<String> resolveTriggerDiscussionId() {
		// An id given to the constructor wins. A note id of 0 skips the lookup. Otherwise the
		// trigger note is searched for among the discussions.
		if (triggerDiscussionId != null) {
			return Optional.of(triggerDiscussionId);
		}

		if (triggerNoteId == 0) {
			return Optional.empty();
		}

		try {
			List<GitLabDiscussion> discussions =
					client.listOpenOrResolvedMergeRequestDiscussions(repositoryPath, mergeRequestIid);
			return findDiscussionIdContainingNote(discussions, triggerNoteId);
		} catch (ServiceCallException e) {
			// A lookup failure is downgraded to a warning so the caller's post can still go out as
			// a top-level discussion.
			LOGGER.warn("Couldn't resolve the trigger comment's discussion on MR {}!{}: {}. "
							+ "Falling back to a top-level comment.",
					repositoryPath, mergeRequestIid, e.getMessage());
			return Optional.empty();
		}
	}

	private static Optional<String> findDiscussionIdContainingNote(List<GitLabDiscussion> discussions, long noteId) {
		for (GitLabDiscussion discussion : discussions) {
			for (GitLabNote note : discussion.getNotes()) {
				// The first discussion that holds the note is returned; with no match the result
				// is empty and callers post top-level.
				if (note.getId() == noteId) {
					return Optional.of(discussion.getId());
				}
			}
		}
		return Optional.empty();
	}


	private boolean hasComment(String dedupMarker) throws ServiceCallException {
		List<GitLabDiscussion> discussions =
				client.listOpenOrResolvedMergeRequestDiscussions(repositoryPath, mergeRequestIid);

		for (GitLabDiscussion discussion : discussions) {
			for (GitLabNote note : discussion.getNotes()) {
				// Notes with a null body are ignored; a match is any substring hit, not only at
				// the start of the body.
				if (note.getBody() != null && note.getBody().contains(dedupMarker)) {
					return true;
				}
			}
		}
		return false;
	}

	private Optional<String> tryPostFindingInline(AiReviewFinding finding, String reviewId,
												  GitLabMergeRequest mergeRequest,
												  @Nullable String melnevoMergeRequestUrl) {
		// Only the change's new path is compared, so a finding that names a file's old path is
		// skipped as not in the diff.
		Optional<GitLabChange> matchedChange = findChangeForPath(mergeRequest, finding.filePath());
		if (matchedChange.isEmpty()) {
			LOGGER.warn("Skipping inline review comment on {}:{} for MR {}!{}: the file is not part of the "
							+ "merge request's diff.",
					finding.filePath(), finding.startLine(), repositoryPath, mergeRequestIid);
			return Optional.empty();
		}

		GitLabChange change = matchedChange.get();
		// Inline comments can't be positioned on empty or binary diffs, so skip them up front.
		if (change.isDiffEmpty() || change.isDiffForBinaryFile()) {
			LOGGER.warn("Skipping inline review comment on {}:{} for MR {}!{}: the file's diff is empty or binary.",
					finding.filePath(), finding.startLine(), repositoryPath, mergeRequestIid);
			return Optional.empty();
		}

		// Only the finding's start line is used to build the position.
		GitLabPosition position = GitLabPosition.createTextPosition(mergeRequest, change, finding.startLine());
		GitLabNote note = new GitLabNote(buildInlineCommentBody(finding, reviewId, melnevoMergeRequestUrl), position);
		try {
			GitLabDiscussion discussion = client.createMergeRequestDiscussion(repositoryPath, mergeRequestIid, note);
			return Optional.of(discussion.getId());
		} catch (ServiceCallException e) {
			// A rejection is logged and swallowed so that one bad line number does not stop the
			// remaining findings or the summary.
			LOGGER.warn("GitLab rejected inline review comment on {}:{} for MR {}!{}: {}. "
							+ "Skipping the comment; the engine likely produced a line outside the file's diff.",
					finding.filePath(), finding.startLine(), repositoryPath, mergeRequestIid, e.getMessage());
			return Optional.empty();
		}
	}

	/**
	 * A null changes list is treated as empty; if several changes share the new path, the first
	 * one is used.
	 */
	private static Optional<GitLabChange> findChangeForPath(GitLabMergeRequest mergeRequest, String filePath) {
		return CollectionUtils.emptyIfNull(mergeRequest.changes()).stream()
				.filter(change -> filePath.equals(change.getNewPath()))
				.findFirst();
	}

	private long postSummary(AiReviewResponse response, int postedInlineCount,
							 @Nullable String melnevoMergeRequestUrl) throws ServiceCallException {
		return postThreadedUnderTrigger(buildSummaryBody(response, postedInlineCount, melnevoMergeRequestUrl));
	}

	/// Posts `body` threaded directly under the trigger comment when we have it; otherwise opens a new top-level
	/// discussion. Returns the comment id (reply id or first-note id of the new discussion).
	private long postThreadedUnderTrigger(String body) throws ServiceCallException {
		Optional<String> discussionId = resolveTriggerDiscussionId();
		if (discussionId.isPresent()) {
			// The id of the reply note is returned, not the discussion id.
			return client.replyToMergeRequestDiscussion(repositoryPath, mergeRequestIid, discussionId.get(), body).getId();
		}
		GitLabDiscussion discussion =
				client.createMergeRequestDiscussion(repositoryPath, mergeRequestIid, new GitLabNote(body));
		// For a new discussion, the id of its first note stands for the posted comment.
		return discussion.getFirstNoteId();
	}

	private static String buildInlineCommentBody(AiReviewFinding finding, String reviewId,
												 @Nullable String melnevoMergeRequestUrl) {
		StringBuilder body = new StringBuilder();
		// The review-id marker is an HTML comment, so Markdown rendering hides it while the raw
		// body still ties the comment to the response.
		body.append(buildReviewIdMarker(reviewId)).append("\n\n");
		body.append("**").append(severityLabel(finding.severity())).append(":** ").append(finding.description());
		body.append(buildViewInMelnevoLink(melnevoMergeRequestUrl));
		return body.toString();
	}

	private static String buildSummaryBody(AiReviewResponse response, int postedInlineCount,
										   @Nullable String melnevoMergeRequestUrl) {
		StringBuilder body = new StringBuilder();
		body.append(buildReviewIdMarker(response.id())).append("\n\n");
		body.append("## Melnevo Agentic Review\n\n");

		// A null or blank summary is left out instead of adding an empty paragraph.
		if (response.summaryComment() != null && !response.summaryComment().isBlank()) {
			body.append(response.summaryComment()).append("\n\n");
		}

		int findingCount = response.findings().size();
		if (findingCount == 0) {
			body.append("_No review comments._");
		} else {
			long majors = response.findings().stream()
					.filter(f -> f.severity() == EAiReviewFindingSeverity.MAJOR).count();
			// Every finding that is not MAJOR is counted as minor. For example, 3 findings with 1
			// major give "_3 review comments (1 major, 2 minor)._"
			long minors = findingCount - majors;
			body.append("_").append(findingCount).append(" review comment")
					.append(findingCount == 1 ? "" : "s")
					.append(" (").append(majors).append(" major, ").append(minors).append(" minor)._");
			// This shortfall note appears only when some findings were skipped, and it reuses the
			// count passed in from postReview.
			if (postedInlineCount < findingCount) {
				body.append(" _Only ").append(postedInlineCount)
						.append(" could be posted as inline comments; the rest did not match the merge request's diff._");
			}
		}
		body.append(buildViewInMelnevoLink(melnevoMergeRequestUrl));
		return body.toString();
	}

	private static String buildReviewIdMarker(String reviewId) {
		// Summary and inline comments carry the same marker for one response id.
		return "<!-- melnevo-ai-review:" + reviewId + " -->";
	}

	private static String buildViewInMelnevoLink(@Nullable String melnevoMergeRequestUrl) {
		// Without a URL, no link paragraph is added to the body.
		if (melnevoMergeRequestUrl == null) {
			return "";
		}
		return "\n\n[View in Melnevo](" + melnevoMergeRequestUrl + ")";
	}

	private static String severityLabel(EAiReviewFindingSeverity severity) {
		// The switch has no default, so adding a severity constant breaks compilation until a
		// label is given here.
		return switch (severity) {
			case MAJOR -> "Major";
			case MINOR -> "Minor";
		};
	}
}
