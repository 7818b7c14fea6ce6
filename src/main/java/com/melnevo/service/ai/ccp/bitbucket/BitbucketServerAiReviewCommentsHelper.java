package com.melnevo.service.ai.ccp.bitbucket;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.index.ai.merge_request.response.AiReviewFinding;
import com.melnevo.index.ai.merge_request.response.AiReviewResponse;
import com.melnevo.index.repository.git.common.PlatformRepositoryIdentifier;
import com.melnevo.index.repository.git.bitbucket.server.BitbucketServerUtils;
import com.melnevo.index.repository.git.bitbucket.server.client.BitbucketServerClient;
import com.melnevo.index.repository.git.bitbucket.server.model.pull_requests.changes.BitBucketServerPullRequestChanges;
import com.melnevo.index.repository.git.bitbucket.server.model.pull_requests.comments.BitbucketServerInlinePullRequestComment;
import com.melnevo.index.repository.git.bitbucket.server.model.pull_requests.comments.BitbucketServerPullRequestComment;
import com.melnevo.service.ai.ccp.AiReviewCommentBodies;
import com.melnevo.service.ai.ccp.IAiReviewCommentAwarePoster;

import java.io.UnsupportedEncodingException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Comment helper for the Bitbucket Server CCP comment channel. Expects pre-bound clients and
 * pre-derived state and implements no application-service port.
 */
@NullMarked
final class BitbucketServerAiReviewCommentsHelper {

	private static final Logger LOGGER = LogManager.getLogger();

	private BitbucketServerAiReviewCommentsHelper() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Anchors the findings of a response in the pull request's current diff and posts every anchored
	 * finding as an inline comment tagged with the {@code reviewId} marker. When non-{@code null}, the
	 * comments link {@code melnevoMergeRequestUrl} - see {@link AiReviewCommentBodies}. Findings
	 * that can't be anchored or that Bitbucket rejects are skipped and the rest are still posted.
	 *
	 * @return the ids of the posted inline comments, in posting order.
	 */
	static List<String> postFindingsInline(BitbucketServerClient client,
										   PlatformRepositoryIdentifier repositoryIdentifier,
										   long pullRequestId, AiReviewResponse response, String reviewId,
										   @Nullable String melnevoMergeRequestUrl) throws ServiceCallException {
		// With no findings, return before fetching the changes or the diff, so an empty review
		// makes no Bitbucket calls.
		if (response.findings().isEmpty()) {
			return List.of();
		}
		// The changes are fetched once and reused: they supply the srcPath mapping for anchoring
		// and the from/to hashes every inline comment is pinned to.
		BitBucketServerPullRequestChanges changes = client.getPullRequestChanges(repositoryIdentifier, pullRequestId);
		List<BitbucketServerAiReviewDiffAnchoring.AnchoredFinding> anchoredFindings = BitbucketServerAiReviewDiffAnchoring.anchorFindingsInDiff(client,
				repositoryIdentifier, pullRequestId, response.findings(), changes);
		List<String> postedCommentIds = new ArrayList<>();
		// Posting follows the anchored order, so the returned ids keep that order; a rejected
		// finding leaves no entry, so the list can be shorter than the anchored findings.
		for (BitbucketServerAiReviewDiffAnchoring.AnchoredFinding anchoredFinding : anchoredFindings) {
			tryPostFindingInline(client, repositoryIdentifier, pullRequestId, anchoredFinding, reviewId, changes,
					melnevoMergeRequestUrl)
					.ifPresent(commentId -> postedCommentIds.add(String.valueOf(commentId)));
		}
		return postedCommentIds;
	}

	/**
	 * @return the posted comment's id, or {@link Optional#empty()} when Bitbucket rejected the
	 * comment (the finding is skipped and the rest are still posted).
	 */
	private static Optional<Long> tryPostFindingInline(BitbucketServerClient client,
													   PlatformRepositoryIdentifier repositoryIdentifier,
													   long pullRequestId, BitbucketServerAiReviewDiffAnchoring.AnchoredFinding anchoredFinding,
													   String reviewId, BitBucketServerPullRequestChanges changes,
													   @Nullable String melnevoMergeRequestUrl) {
		AiReviewFinding finding = anchoredFinding.finding();
		// The marker is built into the body before the length limit is applied, so the limit is
		// applied to the whole body, marker included.
		String body = BitbucketServerUtils
				.ensureCommentCharacterLimit(AiReviewCommentBodies.buildInlineCommentBody(
						buildReviewIdMarker(reviewId), finding, melnevoMergeRequestUrl));
		try {
			BitbucketServerPullRequestComment created = client.postInlinePullRequestComment(repositoryIdentifier,
					pullRequestId, new BitbucketServerInlinePullRequestComment(body, changes.getFromHash(),
							changes.getToHash(), finding.filePath(), anchoredFinding.srcPath(),
							anchoredFinding.line(), anchoredFinding.lineType()));
			return Optional.of(created.getId());
		} catch (ServiceCallException | UnsupportedEncodingException e) {
			LOGGER.warn("Bitbucket rejected inline review comment on {}:{} for PR {}!{}: {}. Skipping the comment.",
					finding.filePath(), finding.startLine(), repositoryIdentifier, pullRequestId, e.getMessage(), e);
			return Optional.empty();
		}
	}

	/**
	 * Posts the summary comment. A failure to post it is logged and not propagated.
	 *
	 * @param parentCommentId the comment to nest this summary as a reply under, or {@code null} to
	 * 	post the summary as a top-level comment.
	 * @return the posted summary comment's id, or 0 if Bitbucket rejected the summary.
	 */
	static long tryPostSummary(BitbucketServerClient client, PlatformRepositoryIdentifier repositoryIdentifier,
							   long pullRequestId, AiReviewResponse response, int postedInlineCount,
							   @Nullable String melnevoMergeRequestUrl, @Nullable Long parentCommentId) {
		String body = buildSummaryBody(response, postedInlineCount, melnevoMergeRequestUrl);
		try {
			return postComment(client, repositoryIdentifier, pullRequestId, body, parentCommentId);
		} catch (ServiceCallException e) {
			LOGGER.warn("Posted {} inline review comments on PR {}!{} but Bitbucket rejected the summary: {}",
					postedInlineCount, repositoryIdentifier, pullRequestId, e.getMessage(), e);
			// 0 stands for "not posted", so callers must not treat 0 as a real comment id.
			return 0L;
		}
	}

	static String buildSummaryBody(AiReviewResponse response, int postedInlineCount,
								   @Nullable String melnevoMergeRequestUrl) {
		// The marker uses the response's own id, whereas inline comments use the caller's
		// reviewId; both share the "melnevo-ai-review:" prefix.
		return AiReviewCommentBodies
				.buildSummaryBody(buildReviewIdMarker(response.id()), response, postedInlineCount, melnevoMergeRequestUrl);
	}

	static long postComment(BitbucketServerClient client, PlatformRepositoryIdentifier repositoryIdentifier,
							long pullRequestId, String body, @Nullable Long parentCommentId) throws ServiceCallException {
		// Every general comment goes through the length limit, including one-shot and summary
		// bodies.
		String limitedBody = BitbucketServerUtils.ensureCommentCharacterLimit(body);
		BitbucketServerPullRequestComment comment =
				parentCommentId == null ? new BitbucketServerPullRequestComment(null, limitedBody, null) :
						new BitbucketServerPullRequestComment(null, limitedBody, null, parentCommentId);
		return client.postGeneralPullRequestComment(repositoryIdentifier, pullRequestId, comment).getId();
	}

	static void deleteComment(BitbucketServerClient client, PlatformRepositoryIdentifier repositoryIdentifier,
							  long pullRequestId, long commentId) throws ServiceCallException {
		// The comment is fetched first because the delete call needs its current version.
		BitbucketServerPullRequestComment comment = client.getPullRequestComment(repositoryIdentifier, pullRequestId,
				commentId);
		client.deletePullRequestComment(repositoryIdentifier, pullRequestId, commentId, comment.getVersion());
	}

	/**
	 * Re-fetches {@code commentId} rather than trusting a caller-cached version, so the update is
	 * sent with the comment's current version.
	 */
	static void editComment(BitbucketServerClient client, PlatformRepositoryIdentifier repositoryIdentifier,
							long pullRequestId, long commentId, String newBody) throws ServiceCallException {
		BitbucketServerPullRequestComment currentComment = client.getPullRequestComment(repositoryIdentifier,
				pullRequestId, commentId);
		// The body is sent as given, without the length limit that postComment applies.
		client.updatePullRequestComment(repositoryIdentifier, pullRequestId, commentId,
				new BitbucketServerPullRequestComment(commentId, newBody, currentComment.getVersion()));
	}

	static void postOneShotComment(BitbucketServerClient client,
								   PlatformRepositoryIdentifier repositoryIdentifier,
								   long pullRequestId, IAiReviewCommentAwarePoster.EOneShotComment comment) throws ServiceCallException {
		// Posting is idempotent per dedup token: any existing comment or reply containing the
		// token suppresses a second post.
		if (hasComment(client, repositoryIdentifier, pullRequestId, comment.dedupMarkerToken())) {
			LOGGER.debug("Skipping one-shot comment {} on PR {}!{}: already present.", comment, repositoryIdentifier,
					pullRequestId);
			return;
		}

		// The invisible marker leads the body, so the token still survives if the length limit
		// truncates the visible text.
		String body = BitbucketServerUtils.buildInvisibleMarkdownComment(comment.dedupMarkerToken()) + "\n\n" +
				comment.body();
		postComment(client, repositoryIdentifier, pullRequestId, body, null);
	}

	private static boolean hasComment(BitbucketServerClient client,
									  PlatformRepositoryIdentifier repositoryIdentifier, long pullRequestId,
									  String dedupMarkerToken) throws ServiceCallException {
		// Stack order is irrelevant; only whether any comment at any depth matches.
		Deque<BitbucketServerPullRequestComment> worklist =
				new ArrayDeque<>(client.getPullRequestComments(repositoryIdentifier, pullRequestId));
		// Walks level-1 comments and their nested replies, so a marker in a reply is found as well
		while (!worklist.isEmpty()) {
			BitbucketServerPullRequestComment comment = worklist.pop();
			if (comment.getText() != null && comment.getText().contains(dedupMarkerToken)) {
				return true;
			}
			worklist.addAll(comment.getReplies());
		}
		return false;
	}

	/**
	 * Finds Melnevo's own earlier acknowledgement reply on the trigger comment, matched by author
	 * (slug) and the acknowledgement marker. If the Melnevo user's slug is unknown, falls back to
	 * author-agnostic marker matching.
	 */
	static Optional<BitbucketServerPullRequestComment> findExistingAckReply(BitbucketServerClient client,
																			PlatformRepositoryIdentifier repositoryIdentifier,
																			long pullRequestId, long triggerNoteId) throws ServiceCallException {
		BitbucketServerPullRequestComment triggerComment = client.getPullRequestComment(repositoryIdentifier,
				pullRequestId, triggerNoteId);
		String botUsername = client.getMelnevoUserSlug().orElse(null);
		String ackMarker = buildAckCommentMarker(triggerNoteId);
		// Only direct replies to the trigger comment are searched, not deeper nesting; the first
		// match wins.
		return triggerComment.getReplies().stream().filter(reply -> isBotAuthored(reply, botUsername))
				.filter(reply -> reply.getText() != null && reply.getText().contains(ackMarker)).findFirst();
	}

	private static boolean isBotAuthored(BitbucketServerPullRequestComment comment,
										 @Nullable String botUsername) {
		// An unknown slug matches every author, so a reply from anyone that contains the marker
		// counts.
		if (botUsername == null) {
			return true;
		}
		BitbucketServerPullRequestComment.Author author = comment.getAuthor();
		// Slugs are compared case-insensitively, and a reply without an author never matches.
		return author != null && botUsername.equalsIgnoreCase(author.slug());
	}

	/**
	 * Prepends an invisible {@code melnevo-ai-review-ack:<id>} marker to an acknowledgement reply so
	 * {@link #findExistingAckReply} can recognize it later.
	 */
	static String buildAckCommentBody(long triggerNoteId, String visibleText) {
		return buildAckCommentMarker(triggerNoteId) + "\n\n" + visibleText;
	}

	private static String buildAckCommentMarker(long triggerNoteId) {
		// The marker includes the trigger id, so an acknowledgement on one trigger is never
		// mistaken for one on another.
		return BitbucketServerUtils.buildInvisibleMarkdownComment("melnevo-ai-review-ack:" + triggerNoteId);
	}

	private static String buildReviewIdMarker(String reviewId) {
		return BitbucketServerUtils.buildInvisibleMarkdownComment("melnevo-ai-review:" + reviewId);
	}
}
