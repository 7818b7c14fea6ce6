/*
 * Connects the generic merge request annotation flow to Gitea by turning each annotation hook into
 * calls on a GiteaClient. createMergeRequestProvider resolves the credentials and the
 * owner/repository identifier and stores both in fields that every later hook reads. Description
 * edits fetch the current pull request body and rewrite it between the two markers. Votes become
 * commit statuses on the source head. Line comments are rebuilt by deleting Melnevo's earlier
 * reviews and posting one new review. Test gap summaries are plain pull request comments, found
 * and deleted by their content.
 */
package com.melnevo.index.repository.git.gitea;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.index.comments.IReviewComment;
import com.melnevo.index.merge_request.MergeRequestAnnotationInput;
import com.melnevo.index.merge_request.MergeRequestAnnotationTriggerBase;
import com.melnevo.index.merge_request.MergeRequestAnnotationUtils;
import com.melnevo.index.merge_request.MergeRequestBuildJob;
import com.melnevo.index.merge_request.MergeRequestProvider;
import com.melnevo.index.merge_request.MergeRequestUpdateTriggerBase;
import com.melnevo.index.merge_request.voting.VotingRecord.EVotingState;
import com.melnevo.index.repository.git.common.CcpCommentUtils;
import com.melnevo.index.repository.git.common.CommitVotingTriggerBase.SchedulingParameters;
import com.melnevo.index.repository.git.common.PlatformRepositoryIdentifier;
import com.melnevo.index.repository.git.common.voting_info.FindingsVotingInfo;
import com.melnevo.index.repository.git.gitea.data.GiteaChangedFile;
import com.melnevo.index.repository.git.gitea.data.GiteaCommitStatusCreate;
import com.melnevo.index.repository.git.gitea.data.GiteaIssueComment;
import com.melnevo.index.repository.git.gitea.data.GiteaPullRequest;
import com.melnevo.index.repository.git.gitea.data.GiteaPullRequestReview;
import com.melnevo.index.repository.git.gitea.data.GiteaPullRequestReviewComment;
import com.melnevo.index.repository.git.gitea.data.GiteaPullRequestReviewCommentCreate;
import com.melnevo.index.repository.git.gitea.data.GiteaPullRequestReviewCreate;

/**
 * Annotates Gitea pull requests: badges in the description, the findings vote as commit status, findings and test
 * gaps as one review with line comments, and the test gap summary as comment. The client is only set in
 * {@link #createMergeRequestProvider(SchedulingParameters)}, which runs first.
 */
public class GiteaMergeRequestAnnotationTrigger
		extends MergeRequestAnnotationTriggerBase<GiteaPullRequest, MergeRequestBuildJob> {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Marks the start of Melnevo's part of the description (invisible in the rendered markdown). */
	public static final String MARKER_START = "<!-- Melnevo start -->";

	/** Marks the end of Melnevo's part of the description. */
	public static final String MARKER_END = "<!-- Melnevo end -->";

	/** The context of Melnevo's findings status. */
	private static final String FINDINGS_STATUS_CONTEXT = "Melnevo Findings";

	/**
	 * Shared by every hook below; it stays null until createMergeRequestProvider has run, so any
	 * hook that uses it before then fails with a NullPointerException.
	 */
	private GiteaClient client;

	/**
	 * Owner and repository name parsed from the connector's repository path; passed with every
	 * client call to address the Gitea repository.
	 */
	private PlatformRepositoryIdentifier repositoryIdentifier;

	@Override
	protected ERepositoryConnector getRepositoryConnector() {
		return ERepositoryConnector.GITEA;
	}

	@Override
	protected MergeRequestProvider<GiteaPullRequest, MergeRequestBuildJob> createMergeRequestProvider(
			SchedulingParameters schedulingParameters) throws StorageException {
		// Credentials are read from the connector via the global storage system; a
		// StorageException from opening it propagates to the caller.
		ExternalAccount credentials = MergeRequestUpdateTriggerBase.extractCredentials(
				schedulingParameters.connector(), indexLayer.openGlobalStorageSystem());
		client = new GiteaClient(credentials.uri, credentials.username, credentials.password, LOGGER);
		String repositoryPath = getRepositoryPath(schedulingParameters.connector());
		repositoryIdentifier = PlatformRepositoryIdentifier.fromRepositoryPath(repositoryPath);
		// The provider gets the raw path while the hooks use the parsed identifier; both come from
		// the same connector path.
		return new GiteaMergeRequestProvider(repositoryPath, client);
	}

	@Override
	protected void addBadgesToMergeRequest(SchedulingParameters schedulingParams, MergeRequestAnnotationInput input,
			String badgeAsMarkdown) throws ServiceCallException {
		long id = input.mergeRequest.getId();
		// Takes the current body from Gitea, not from the input, so text outside the markers
		// reflects the pull request as it is now; the callback writes the merged description back.
		MergeRequestAnnotationUtils.updateDescription(client.getPullRequest(repositoryIdentifier, id).body(),
				badgeAsMarkdown, MARKER_START, MARKER_END, isBadgeSetToTopPosition(schedulingParams.connector()),
				description -> client.updatePullRequestDescription(repositoryIdentifier, id, description));
	}

	@Override
	protected void addLineCommentLimitWarningToDescription(SchedulingParameters schedulingParams,
			MergeRequestAnnotationInput input, String commentLimitWarningExceededMessage,
			String commentLimitWarningFormat) throws ServiceCallException {
		long id = input.mergeRequest.getId();
		// Writes the description back in any case, with the warning compiled into the freshly
		// fetched body between the markers.
		client.updatePullRequestDescription(repositoryIdentifier, id,
				MergeRequestAnnotationUtils.compileDescriptionWithLimitCommentWarning(
						commentLimitWarningExceededMessage, client.getPullRequest(repositoryIdentifier, id).body(),
						MARKER_START, MARKER_END, commentLimitWarningFormat));
	}

	/** Votes with a commit status on the head of the pull request. */
	@Override
	protected EVotingState addFindingsVote(FindingsVotingInfo findingsVotingInfo,
			SchedulingParameters schedulingParams, MergeRequestAnnotationInput input) throws ServiceCallException {
		boolean positive = findingsVotingInfo.isPositiveVote();
		// A positive vote maps to the state success and anything else to failure, always under the
		// same fixed context on the source head commit.
		client.createCommitStatus(repositoryIdentifier, input.mergeRequest.sourceHead,
				new GiteaCommitStatusCreate(FINDINGS_STATUS_CONTEXT, findingsVotingInfo.getTitle(),
						positive ? "success" : "failure",
						input.createMergeRequestDetailsLink(schedulingParams.linkProvider())));
		// The returned state mirrors the posted status; for example, a positive vote posts success
		// and yields VOTED_POSITIVE.
		return positive ? EVotingState.VOTED_POSITIVE : EVotingState.VOTED_NEGATIVE;
	}

	@Override
	protected Set<MergeRequestAnnotationMechanism> getMergeRequestAnnotationMechanisms(
			ConnectorConfiguration connector) {
		// Only inline comments are offered, whatever the connector configuration says.
		return EnumSet.of(MergeRequestAnnotationMechanism.INLINE_COMMENTS);
	}

	/**
	 * Replaces Melnevo's earlier review by one review holding a comment for each changed line with comments; comments
	 * on files the pull request does not change are left out.
	 */
	@Override
	protected void addInlineComments(SchedulingParameters schedulingParams, MergeRequestAnnotationInput input,
			List<IReviewComment> reviewComments, MergeRequestAnnotationMechanism mechanism)
			throws ServiceCallException {
		long id = input.mergeRequest.getId();
		// The file list is collected across all link-header pages; a comment is kept only if its
		// uniform path equals one of these file names exactly.
		Set<String> changedFiles = CollectionUtils.mapToSet(client.getPullRequestFiles(repositoryIdentifier, id),
				GiteaChangedFile::filename);
		Map<Pair<String, Integer>, List<IReviewComment>> commentsByLine = reviewComments.stream()
				.filter(comment -> changedFiles.contains(comment.getLocation().getUniformPath()))
				.collect(Collectors.groupingBy(
						comment -> new Pair<>(comment.getLocation().getUniformPath(), comment.getStartLine())));
		// Old reviews are removed before the early return, so a run with no remaining comments
		// still clears earlier findings and test gap reviews.
		deleteMelnevoReviews(id, body -> CcpCommentUtils.isMelnevoFindingsComment(body)
				|| CcpCommentUtils.isMarkdownMelnevoTestGapComment(body));
		if (commentsByLine.isEmpty()) {
			return;
		}
		List<GiteaPullRequestReviewCommentCreate> comments = new ArrayList<>();
		// The line number is passed both to the markdown builder and as the comment's position in
		// the file.
		commentsByLine.forEach((pathAndLine, lineComments) -> comments.add(new GiteaPullRequestReviewCommentCreate(
				CcpCommentUtils.createInlineCommentMarkdownContent(lineComments, pathAndLine.getSecond()),
				pathAndLine.getFirst(), pathAndLine.getSecond())));
		// All line comments go into a single review, which is the unit that deleteMelnevoReviews
		// removes.
		client.createPullRequestReview(repositoryIdentifier, id, new GiteaPullRequestReviewCreate(comments));
	}

	/** Deletes the reviews that have a comment matching the filter. */
	private void deleteMelnevoReviews(long pullRequestId, Predicate<String> commentFilter)
			throws ServiceCallException {
		// Each review costs one extra request to load its comments.
		for (GiteaPullRequestReview review : client.getPullRequestReviews(repositoryIdentifier, pullRequestId)) {
			List<GiteaPullRequestReviewComment> comments = client.getPullRequestReviewComments(repositoryIdentifier,
					pullRequestId, review.id());
			// A review with at least one matching comment is deleted as a whole, including every
			// other comment it holds.
			if (CollectionUtils.anyMatch(comments, comment -> commentFilter.test(comment.body()))) {
				client.deletePullRequestReview(repositoryIdentifier, pullRequestId, review.id());
			}
		}
	}

	@Override
	protected void deleteInlineFindingsCommentsAfterCommentLimitExceeded(SchedulingParameters schedulingParams,
			MergeRequestAnnotationInput input) throws ServiceCallException {
		// Findings and test gaps share one review, so deleting reviews by the findings filter also
		// drops any test gap comments posted in the same review.
		deleteMelnevoReviews(input.mergeRequest.getId(), CcpCommentUtils::isMelnevoFindingsComment);
	}

	@Override
	protected void deleteInlineTestGapCommentsAfterCommentLimitExceeded(SchedulingParameters schedulingParams,
			MergeRequestAnnotationInput input) throws ServiceCallException {
		// Same whole-review deletion as above, matched by test gap comment content; findings
		// comments in the same review go with it.
		deleteMelnevoReviews(input.mergeRequest.getId(), CcpCommentUtils::isMarkdownMelnevoTestGapComment);
	}

	@Override
	protected void deleteExistingTestGapSummaryComments(SchedulingParameters schedulingParams,
			MergeRequestAnnotationInput input) throws ServiceCallException {
		// Summary comments are recognized by their content alone, and the comment list is read
		// with a single request.
		for (GiteaIssueComment comment : client.getPullRequestComments(repositoryIdentifier,
				input.mergeRequest.getId())) {
			if (CcpCommentUtils.isMelnevoTestGapSummaryComment(comment.body())) {
				client.deletePullRequestComment(repositoryIdentifier, comment.id());
			}
		}
	}

	@Override
	protected void postTestGapSummaryComment(SchedulingParameters schedulingParams, long pullRequestId,
			String commentContent) throws ServiceCallException {
		// This only adds a comment; replacing an earlier summary relies on
		// deleteExistingTestGapSummaryComments having removed it.
		client.createPullRequestComment(repositoryIdentifier, pullRequestId, commentContent);
	}
}
