/*
 * Publishes analysis results to SCM-Manager pull requests as a findings badge, a CI status
 * carrying the vote, inline finding and test-gap comments, and an optional test-gap summary
 * comment. createMergeRequestProvider must run before any other method, because it sets the
 * client, the credentials and the repository identifier they all use. Inline comments are
 * synchronized rather than replaced. addInlineComments builds fresh comments from the diff, loads
 * the matching existing comments written by the configured account, and lets
 * computeInlineCommentUpdate split the work into deletions, in-place updates and new posts. Every
 * deletion path goes through deleteCommentsWithoutReplies, so a comment that has replies is left
 * in place.
 */
package com.melnevo.index.repository.git.scm_manager;

import static com.melnevo.index.repository.git.common.CcpCommentUtils.isMarkdownMelnevoTestGapComment;
import static com.melnevo.index.repository.git.common.CcpCommentUtils.isMelnevoTestGapSummaryComment;
import static com.melnevo.index.repository.git.common.CcpCommentUtils.normalizeCommentText;
import static com.melnevo.index.repository.git.common.CcpIntegrationFeatureEnablements.isTestGapSummaryCommentEnabled;
import static com.melnevo.index.repository.git.scm_manager.data.ScmManagerUtils.buildCiStatus;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.index.merge_request.MergeRequestAnnotationInput;
import com.melnevo.index.merge_request.MergeRequestAnnotationTriggerBase;
import com.melnevo.index.merge_request.MergeRequestBuildJob;
import com.melnevo.index.merge_request.MergeRequestProvider;
import com.melnevo.index.merge_request.MergeRequestUpdateTriggerBase;
import com.melnevo.index.comments.IReviewComment;
import com.melnevo.index.merge_request.voting.VotingRecord;
import com.melnevo.index.repository.git.common.CcpCommentUtils;
import com.melnevo.index.repository.git.common.CommitVotingTriggerBase;
import com.melnevo.index.repository.git.common.PlatformRepositoryIdentifier;
import com.melnevo.index.repository.git.common.voting_info.FindingsVotingInfo;
import com.melnevo.index.repository.git.scm_manager.data.ScmManagerCiStatus.CiStatus;
import com.melnevo.index.repository.git.scm_manager.data.ScmManagerDiff.Diff;
import com.melnevo.index.repository.git.scm_manager.data.ScmManagerPullRequestComments.CommentLocation;
import com.melnevo.index.repository.git.scm_manager.data.ScmManagerPullRequestComments.PullRequestComment;
import com.melnevo.index.repository.git.scm_manager.data.ScmManagerPullRequests.PullRequest;
import com.melnevo.index.repository.git.scm_manager.data.ScmManagerUtils;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.Nullable;

public class ScmManagerMergeRequestAnnotationTrigger
		extends MergeRequestAnnotationTriggerBase<PullRequest, MergeRequestBuildJob> {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Stays null until createMergeRequestProvider runs; every call to SCM-Manager in this class
	 * goes through it.
	 */
	private ScmManagerClient client;

	/**
	 * Its username is compared with each comment's author id by the is*Comment predicates below.
	 */
	private ExternalAccount credentials;

	/**
	 * Built from the same repository path that is handed to the provider, so the trigger and the
	 * provider address the same repository.
	 */
	private PlatformRepositoryIdentifier repositoryIdentifier;

	@Override
	protected ERepositoryConnector getRepositoryConnector() {
		return ERepositoryConnector.SCM_MANAGER;
	}

	@Override
	protected MergeRequestProvider<PullRequest, MergeRequestBuildJob> createMergeRequestProvider(
			CommitVotingTriggerBase.SchedulingParameters schedulingParameters) throws StorageException {
		// The credentials are kept because their username decides which existing comments count as
		// Melnevo comments and may be changed or deleted.
		credentials = MergeRequestUpdateTriggerBase.extractCredentials(schedulingParameters.connector(),
				indexLayer.openGlobalStorageSystem());
		client = new ScmManagerClient(credentials, LOGGER);

		String repositoryPath = getRepositoryPath(schedulingParameters.connector());
		// Derived once here and reused by every later client call, so a connector with a different
		// path requires a new provider.
		repositoryIdentifier = PlatformRepositoryIdentifier.fromRepositoryPath(repositoryPath);
		return new ScmManagerMergeRequestProvider(repositoryPath, client);
	}

	@Override
	protected void addBadgesToMergeRequest(CommitVotingTriggerBase.SchedulingParameters schedulingParams,
			MergeRequestAnnotationInput input, String badgeAsMarkdown) throws ServiceCallException {
		// Overwrites the whole badge; addLineCommentLimitWarningToDescription later reads this
		// stored badge back and appends to it.
		client.updateFindingsBadge(repositoryIdentifier, input.mergeRequest.getId(), badgeAsMarkdown);
	}

	@Override
	protected VotingRecord.EVotingState addFindingsVote(FindingsVotingInfo findingsVotingInfo,
			CommitVotingTriggerBase.SchedulingParameters schedulingParams,
			MergeRequestAnnotationInput input) throws ServiceCallException {
		// The CI status is built from the vote info together with a link to the merge request
		// details page.
		CiStatus status = buildCiStatus(findingsVotingInfo, input.createMergeRequestDetailsLink(
				schedulingParams.linkProvider()));
		client.putCiStatus(repositoryIdentifier, status, input.mergeRequest.getId());
		// The returned state comes from the local vote value and not from the server's response; a
		// failed put throws before any state is returned.
		return findingsVotingInfo.isPositiveVote() ? VotingRecord.EVotingState.VOTED_POSITIVE
				: VotingRecord.EVotingState.VOTED_NEGATIVE;
	}

	@Override
	protected void addInlineComments(CommitVotingTriggerBase.SchedulingParameters schedulingParams,
			MergeRequestAnnotationInput input, List<IReviewComment> reviewComments,
			MergeRequestAnnotationMechanism mechanism) throws ServiceCallException {
		// The diff between the source and target branch is passed with the review comments to
		// build the fresh inline comments.
		Diff diff = client.getPullRequestDiff(repositoryIdentifier, input.mergeRequest.sourceBranch,
				input.mergeRequest.targetBranch);
		List<PullRequestComment> newComments = ScmManagerUtils.createInlineCommentsFromFindings(reviewComments, diff);

		// Summary comments are included here only when the summary feature is off (see
		// isInlineCommentOfVote).
		List<PullRequestComment> existingComments = getMelnevoComments(input,
				comment -> isInlineCommentOfVote(comment, schedulingParams.connector()));
		InlineCommentUpdate update = computeInlineCommentUpdate(existingComments, newComments);

		// Deletions run first, and a ServiceCallException there propagates and skips the updates
		// and posts. Update and post failures are only logged per comment, so one failed call does
		// not stop the rest.
		deleteCommentsWithoutReplies(input, update.commentsToDelete());
		updateComments(input, update.newCommentsByExistingId());
		postComments(input, update.commentsToPost());
	}

	/**
	 * Summary comments are checked first. While the summary feature is on, they belong to the
	 * summary methods and are excluded here. While it is off, the inline sync treats them as its
	 * own and deletes them unless a fresh comment has the same key.
	 */
	private boolean isInlineCommentOfVote(PullRequestComment comment, ConnectorConfiguration connector) {
		if (isListOfMarkdownTestGapComments(comment)) {
			return !isTestGapSummaryCommentEnabled(connector);
		}
		return isFindingComment(comment) || isMarkdownTestGapComment(comment);
	}

	/**
	 * Computes, how the current inline comments on a pull request must be updated to match the newly generated
	 * comments. Comments are matched by their location and their finding id (or normalized text), so that a comment
	 * which was not changed is not deleted and posted again.
	 */
	@VisibleForTesting
	static InlineCommentUpdate computeInlineCommentUpdate(List<PullRequestComment> existingComments,
			List<PullRequestComment> newComments) {
		// Existing comments are indexed by CommentKey. For a repeated key, the first comment stays
		// indexed and the later ones go straight to deletion.
		Map<CommentKey, PullRequestComment> existingCommentsByKey = new HashMap<>();
		List<PullRequestComment> commentsToDelete = new ArrayList<>();
		for (PullRequestComment existingComment : existingComments) {
			if (existingCommentsByKey.putIfAbsent(CommentKey.of(existingComment), existingComment) != null) {
				// Duplicate of an already seen comment; only the first one is kept.
				commentsToDelete.add(existingComment);
			}
		}

		Map<String, PullRequestComment> newCommentsByExistingId = new HashMap<>();
		List<PullRequestComment> commentsToPost = new ArrayList<>();
		for (PullRequestComment newComment : newComments) {
			// Removing the entry lets each existing comment match at most one new comment; a
			// second new comment with the same key then finds nothing and is posted.
			PullRequestComment existingComment = existingCommentsByKey.remove(CommentKey.of(newComment));
			if (existingComment == null) {
				// No matching comment exists yet, so we have to post it new
				commentsToPost.add(newComment);
			} else if (!normalizeCommentText(existingComment.getComment())
					.equals(normalizeCommentText(newComment.getComment()))) {
				// The same finding already exists, but its text has changed. Instead of deleting the
				// existing comment and posting a new one we update the content of the existing comment.
				newCommentsByExistingId.put(existingComment.getId(), newComment);
			}
		}

		// finally all remaining existing comments are outdated and must be removed
		commentsToDelete.addAll(existingCommentsByKey.values());
		// Example: existing A(k1), B(k1), C(k2) and new X(k1, same normalized text as A), Y(k3). B
		// is a duplicate and C is unmatched, so both are deleted; X matches A with equal text, so
		// nothing is done; Y is posted.
		return new InlineCommentUpdate(commentsToDelete, newCommentsByExistingId, commentsToPost);
	}

	@Override
	protected boolean hasTestGapSummaryComment(MergeRequestAnnotationInput input, String commentContent)
			throws ServiceCallException {
		// Both sides are normalized the same way, so the summary counts as present when its
		// normalized text equals that of any existing summary comment.
		String normalizedContent = normalizeCommentText(commentContent);
		return CollectionUtils.anyMatch(getMelnevoComments(input, this::isListOfMarkdownTestGapComments),
				comment -> normalizeCommentText(comment.getComment()).equals(normalizedContent));
	}

	@Override
	protected void deleteExistingTestGapSummaryComments(CommitVotingTriggerBase.SchedulingParameters schedulingParams,
			MergeRequestAnnotationInput input) throws ServiceCallException {
		// Summary comments that have replies survive this deletion.
		deleteExistingMelnevoComments(input, this::isListOfMarkdownTestGapComments);
	}

	@Override
	protected void postTestGapSummaryComment(CommitVotingTriggerBase.SchedulingParameters schedulingParams,
			long pullRequestId, String commentContent) throws ServiceCallException {
		client.postPullRequestComment(repositoryIdentifier, pullRequestId, new PullRequestComment(commentContent));
	}

	@Override
	protected void addLineCommentLimitWarningToDescription(CommitVotingTriggerBase.SchedulingParameters schedulingParams,
			MergeRequestAnnotationInput input, String commentLimitWarningExceededMessage,
			String commentLimitWarningFormat) throws ServiceCallException {
		// A read-modify-write of the badge: the stored markdown is fetched, the warning is
		// appended after a newline, and the result is written back.
		String badgeAsMarkdown = client.getFindingsBadeAsMarkdown(repositoryIdentifier, input.mergeRequest.getId());
		badgeAsMarkdown += "\n" + commentLimitWarningExceededMessage;
		client.updateFindingsBadge(repositoryIdentifier, input.mergeRequest.getId(), badgeAsMarkdown);
	}

	@Override
	protected EnumSet<MergeRequestAnnotationMechanism> getMergeRequestAnnotationMechanisms(
			ConnectorConfiguration connector) {
		// Only inline comments are offered, whatever the connector configuration.
		return EnumSet.of(MergeRequestAnnotationMechanism.INLINE_COMMENTS);
	}

	@Override
	protected void deleteInlineFindingsCommentsAfterCommentLimitExceeded(
			CommitVotingTriggerBase.SchedulingParameters schedulingParams, MergeRequestAnnotationInput input)
			throws ServiceCallException {
		// isFindingComment excludes alert and test-gap comments, so only finding comments without
		// replies are removed.
		deleteExistingMelnevoComments(input, this::isFindingComment);
	}

	@Override
	protected void deleteInlineTestGapCommentsAfterCommentLimitExceeded(
			CommitVotingTriggerBase.SchedulingParameters schedulingParams, MergeRequestAnnotationInput input)
			throws ServiceCallException {
		deleteExistingMelnevoComments(input, this::isMarkdownTestGapComment);
	}

	private void deleteExistingMelnevoComments(MergeRequestAnnotationInput input,
			Predicate<PullRequestComment> commentFilter) throws ServiceCallException {
		deleteCommentsWithoutReplies(input, getMelnevoComments(input, commentFilter));
	}

	/**
	 * Each call makes a fresh request for all comments of the pull request and filters them
	 * locally.
	 */
	private List<PullRequestComment> getMelnevoComments(MergeRequestAnnotationInput input,
			Predicate<PullRequestComment> commentFilter) throws ServiceCallException {
		List<PullRequestComment> existingComments = client.getPullRequestComments(repositoryIdentifier,
				input.mergeRequest.getId());
		return CollectionUtils.filter(existingComments, commentFilter);
	}

	/**
	 * The replies list is checked for both null and empty; only comments with no replies are
	 * deleted.
	 */
	private void deleteCommentsWithoutReplies(MergeRequestAnnotationInput input, List<PullRequestComment> melnevoComments) throws ServiceCallException {
		for (PullRequestComment comment : melnevoComments) {
			List<PullRequestComment> replies = comment.getEmbeddedPullRequestComments().getReplies();
			if (replies != null && !replies.isEmpty()) {
				// Comments that have replies are kept.
				continue;
			}
			deleteComment(input.mergeRequest.getId(), comment);
		}
	}

	/**
	 * Alert comments and markdown test-gap comments are excluded, so neither kind is touched by
	 * finding-comment cleanup.
	 */
	private boolean isFindingComment(PullRequestComment comment) {
		// Only comments authored by the configured account are considered.
		return comment.getAuthor().id().equals(credentials.username) && !isCommitAlertComment(comment)
				&& !isMarkdownTestGapComment(comment);
	}

	private boolean isCommitAlertComment(PullRequestComment comment) {
		// Alert comments are recognized only by this exact bold prefix, including the trailing
		// space.
		return comment.getAuthor().id().equals(credentials.username) && comment.getComment().startsWith("**[Alert]** ");
	}

	private boolean isMarkdownTestGapComment(PullRequestComment comment) {
		return comment.getAuthor().id().equals(credentials.username) && isMarkdownMelnevoTestGapComment(
				comment.getComment());
	}

	private boolean isListOfMarkdownTestGapComments(PullRequestComment comment) {
		return comment.getAuthor().id().equals(credentials.username)
				&& isMelnevoTestGapSummaryComment(comment.getComment());
	}

	/**
	 * Recursion walks the reply tree depth-first, so every reply is deleted before the comment it
	 * belongs to.
	 */
	private void deleteComment(long mergeRequestId, PullRequestComment comment) throws ServiceCallException {
		// Embedded replies are deleted before their parent comment
		List<PullRequestComment> replies = comment.getEmbeddedPullRequestComments().getReplies();
		if (replies != null) {
			for (PullRequestComment reply : replies) {
				deleteComment(mergeRequestId, reply);
			}
		}
		client.deletePullRequestComment(repositoryIdentifier, mergeRequestId, comment.getId());
	}

	private void updateComments(MergeRequestAnnotationInput input,
			Map<String, PullRequestComment> newCommentsByExistingId) {
		// Each key is the id of the existing comment whose content is replaced by the entry's
		// value.
		for (Map.Entry<String, PullRequestComment> entry : newCommentsByExistingId.entrySet()) {
			try {
				client.updatePullRequestComment(repositoryIdentifier, input.mergeRequest.getId(),
						entry.getKey(), entry.getValue());
			} catch (ServiceCallException e) {
				LOGGER.error("Updating pull request comment failed: " + e.getMessage(), e);
			}
		}
	}

	private void postComments(MergeRequestAnnotationInput input, List<PullRequestComment> comments) {
		for (PullRequestComment comment : comments) {
			try {
				client.postPullRequestComment(repositoryIdentifier, input.mergeRequest.getId(), comment);
			} catch (ServiceCallException e) {
				LOGGER.error("Posting pull request comment failed: " + e.getMessage(), e);
			}
		}
	}

	/**
	 * Identifies a pull request comment by the finding id embedded in its text, falling back to its normalized
	 * text if it has none, together with its location.
	 */
	private record CommentKey(String content, @Nullable CommentLocation location) {

		/**
		 * The finding id is preferred, so a comment whose text changed but keeps its id and
		 * location still matches and is updated in place. Without an id, the normalized text is
		 * the key, so any text change leads to a delete and a post. Record equality treats two
		 * null locations as equal.
		 */
		private static CommentKey of(PullRequestComment comment) {
			String text = comment.getComment();
			String content = CcpCommentUtils.extractFindingIdFromComment(text)
					.orElseGet(() -> normalizeCommentText(text));
			return new CommentKey(content, comment.getLocation());
		}
	}

	/**
	 * What has to be done with the Melnevo comments on a pull request to make it reflect a fresh set of
	 * comments, minimizing the amount of changes.
	 *
	 * @param commentsToDelete Comments which are not part of the fresh set of comments and therefore must be
	 *                         deleted.
	 * @param newCommentsByExistingId Comments which already exist, but must be updated with their fresh content.
	 * @param commentsToPost The fresh comments, for which no matching comment exists yet and which therefore must
	 *                       be posted to the pull request.
	 */
	record InlineCommentUpdate(List<PullRequestComment> commentsToDelete,
			Map<String, PullRequestComment> newCommentsByExistingId, List<PullRequestComment> commentsToPost) {
	}
}
