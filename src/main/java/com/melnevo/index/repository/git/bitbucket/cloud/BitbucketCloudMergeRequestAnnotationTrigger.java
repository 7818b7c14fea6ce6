/*
 * Connects the base merge request annotation trigger to Bitbucket Cloud by overriding its hooks.
 * The hooks keep badges and the comment limit warning inside a marked part of the description and
 * report the findings vote as a build status. They also replace Melnevo comments with one inline
 * comment per file and start line, and post the test gap summary as an ordinary comment. Every
 * hook reaches the service through the client helper, which supplies both the client and the
 * repository on each call, so createMergeRequestProvider must have set the helper on this instance
 * first. Getting the client can throw StorageException, which hooks that may not throw it wrap as
 * ServiceCallException.
 */
package com.melnevo.index.repository.git.bitbucket.cloud;

import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.index.comments.IReviewComment;
import com.melnevo.index.merge_request.MergeRequestAnnotationInput;
import com.melnevo.index.merge_request.MergeRequestAnnotationTriggerBase;
import com.melnevo.index.merge_request.MergeRequestAnnotationUtils;
import com.melnevo.index.merge_request.MergeRequestBuildJob;
import com.melnevo.index.merge_request.MergeRequestProvider;
import com.melnevo.index.merge_request.voting.VotingRecord.EVotingState;
import com.melnevo.index.repository.git.bitbucket.cloud.client.BitbucketCloudClient;
import com.melnevo.index.repository.git.bitbucket.cloud.client.BitbucketCloudClientHelper;
import com.melnevo.index.repository.git.bitbucket.cloud.client.IBitbucketCloudApi;
import com.melnevo.index.repository.git.bitbucket.cloud.client.model.pullrequest.BitbucketCloudPullRequest;
import com.melnevo.index.repository.git.bitbucket.cloud.client.model.pullrequest.BitbucketCloudPullRequestComment;
import com.melnevo.index.repository.git.common.CcpCommentUtils;
import com.melnevo.index.repository.git.common.CommitVotingTriggerBase.SchedulingParameters;
import com.melnevo.index.repository.git.common.voting_info.FindingsVotingInfo;

/**
 * Annotates Bitbucket Cloud pull requests: badges in the description, the findings vote as build status of the head
 * commit, findings and test gaps as inline comments and the test gap summary as general comment. The client helper is
 * only set in {@link #createMergeRequestProvider(SchedulingParameters)}, which runs first.
 */
public class BitbucketCloudMergeRequestAnnotationTrigger
		extends MergeRequestAnnotationTriggerBase<BitbucketCloudPullRequest, MergeRequestBuildJob> {

	/** Marks the start of Melnevo's part of the description (an invisible markdown comment). */
	public static final String MARKER_START = "[//]: # (Melnevo start)";

	/** Marks the end of Melnevo's part of the description. */
	public static final String MARKER_END = "[//]: # (Melnevo end)";

	/** The key of Melnevo's findings build status. */
	private static final String FINDINGS_STATUS_KEY = "melnevo-findings";

	/**
	 * Holds the helper rather than a client, so each hook asks it for the client and the
	 * repository when it runs. Each run of createMergeRequestProvider replaces it.
	 */
	private BitbucketCloudClientHelper clientHelper;

	@Override
	protected ERepositoryConnector getRepositoryConnector() {
		return ERepositoryConnector.BITBUCKET;
	}

	@Override
	protected MergeRequestProvider<BitbucketCloudPullRequest, MergeRequestBuildJob> createMergeRequestProvider(
			SchedulingParameters schedulingParameters) throws StorageException {
		// The helper is built by the static factory of the update trigger from the global storage
		// system and the connector's repository path. A storage failure propagates as
		// StorageException.
		clientHelper = BitbucketCloudMergeRequestUpdateTrigger.createClientHelper(indexLayer.openGlobalStorageSystem(),
				getRepositoryPath(schedulingParameters.connector()));
		return new BitbucketCloudMergeRequestProvider(clientHelper);
	}

	@Override
	protected void addBadgesToMergeRequest(SchedulingParameters schedulingParams, MergeRequestAnnotationInput input,
			String badgeAsMarkdown) throws ServiceCallException, StorageException {
		// The client is fetched once and then used for both the read and the write-back callback.
		BitbucketCloudClient client = clientHelper.getClient();
		long id = input.mergeRequest.getId();
		// The description is read from the service and not from the input. The callback passes the
		// updated description to the same repository and pull request.
		MergeRequestAnnotationUtils.updateDescription(
				client.getPullRequest(clientHelper.getRepository(), id).getDescription(), badgeAsMarkdown,
				MARKER_START, MARKER_END, isBadgeSetToTopPosition(schedulingParams.connector()),
				description -> client.updatePullRequestDescription(clientHelper.getRepository(), id, description));
	}

	@Override
	protected void addLineCommentLimitWarningToDescription(SchedulingParameters schedulingParams,
			MergeRequestAnnotationInput input, String commentLimitWarningExceededMessage,
			String commentLimitWarningFormat) throws ServiceCallException, StorageException {
		BitbucketCloudClient client = clientHelper.getClient();
		long id = input.mergeRequest.getId();
		// Writes back on every call the description compiled from the current one, the marker pair
		// and the warning format.
		client.updatePullRequestDescription(clientHelper.getRepository(), id,
				MergeRequestAnnotationUtils.compileDescriptionWithLimitCommentWarning(
						commentLimitWarningExceededMessage,
						client.getPullRequest(clientHelper.getRepository(), id).getDescription(), MARKER_START,
						MARKER_END, commentLimitWarningFormat));
	}

	/** Votes with a build status on the head commit of the pull request. */
	@Override
	protected EVotingState addFindingsVote(FindingsVotingInfo findingsVotingInfo,
			SchedulingParameters schedulingParams, MergeRequestAnnotationInput input)
			throws ServiceCallException, StorageException {
		// One boolean decides both the posted state string and the returned voting state, so they
		// cannot disagree.
		boolean positive = findingsVotingInfo.isPositiveVote();
		// The status goes on the source head commit of the input rather than on the pull request.
		// Because every post uses the same key, each vote carries that one key.
		clientHelper.getClient().postBuildStatus(clientHelper.getRepository(), input.mergeRequest.sourceHead,
				new IBitbucketCloudApi.BuildStatus(FINDINGS_STATUS_KEY, positive ? "SUCCESSFUL" : "FAILED",
						"Melnevo Findings", findingsVotingInfo.getTitle(),
						input.createMergeRequestDetailsLink(schedulingParams.linkProvider())));
		return positive ? EVotingState.VOTED_POSITIVE : EVotingState.VOTED_NEGATIVE;
	}

	@Override
	protected Set<MergeRequestAnnotationMechanism> getMergeRequestAnnotationMechanisms(
			ConnectorConfiguration connector) {
		// Only inline comments are returned, regardless of the connector configuration.
		return EnumSet.of(MergeRequestAnnotationMechanism.INLINE_COMMENTS);
	}

	/**
	 * Replaces Melnevo's earlier findings and test gap comments by one comment for each changed line with comments;
	 * comments on files the pull request does not change are left out.
	 */
	@Override
	protected void addInlineComments(SchedulingParameters schedulingParams, MergeRequestAnnotationInput input,
			List<IReviewComment> reviewComments, MergeRequestAnnotationMechanism mechanism)
			throws ServiceCallException, StorageException {
		long id = input.mergeRequest.getId();
		BitbucketCloudClient client = clientHelper.getClient();
		// Earlier findings and inline test gap comments are deleted before posting, so a rerun
		// leaves no duplicates. Summary comments are not matched.
		deleteMelnevoComments(client, id, body -> CcpCommentUtils.isMelnevoFindingsComment(body)
				|| CcpCommentUtils.isMelnevoInlineTestGapComment(body));
		Set<String> changedFiles;
		try {
			// Set.copyOf removes duplicate paths and rejects a null one. A JSON parsing failure is
			// rethrown as ServiceCallException to fit the declared exceptions.
			changedFiles = Set.copyOf(client.getChangedFiles(clientHelper.getRepository(), id));
		} catch (JsonSerializationException e) {
			throw new ServiceCallException(e);
		}
		Map<Pair<String, Integer>, List<IReviewComment>> commentsByLine = reviewComments.stream()
				.filter(comment -> changedFiles.contains(comment.getLocation().getUniformPath()))
				.collect(Collectors.groupingBy(
						comment -> new Pair<>(comment.getLocation().getUniformPath(), comment.getStartLine())));
		for (Map.Entry<Pair<String, Integer>, List<IReviewComment>> entry : commentsByLine.entrySet()) {
			int line = entry.getKey().getSecond();
			// The line is given both as the anchor and to the content builder, which formats all
			// comments of the group together.
			client.postInlineComment(clientHelper.getRepository(), id, entry.getKey().getFirst(), line,
					CcpCommentUtils.createInlineCommentMarkdownContent(entry.getValue(), line));
		}
	}

	/** Deletes Melnevo's comments of the pull request that match the filter. */
	private void deleteMelnevoComments(BitbucketCloudClient client, long pullRequestId,
			Predicate<String> commentFilter) throws ServiceCallException {
		List<BitbucketCloudPullRequestComment> comments;
		try {
			// JSON parsing failures are converted to ServiceCallException, the only checked
			// exception this method declares.
			comments = client.getComments(clientHelper.getRepository(), pullRequestId);
		} catch (JsonSerializationException e) {
			throw new ServiceCallException(e);
		}
		for (BitbucketCloudPullRequestComment comment : comments) {
			// Both null checks run before the filter, so the predicates never see null. Entries
			// without content are kept.
			if (comment.comment() != null && comment.getRawContent() != null
					&& commentFilter.test(comment.getRawContent())) {
				// Comments are deleted one at a time by id, with one service call each.
				client.deleteComment(clientHelper.getRepository(), pullRequestId, comment.id());
			}
		}
	}

	@Override
	protected void deleteInlineFindingsCommentsAfterCommentLimitExceeded(SchedulingParameters schedulingParams,
			MergeRequestAnnotationInput input) throws ServiceCallException, StorageException {
		// Calls the helper directly, because this override may throw StorageException itself.
		deleteMelnevoComments(clientHelper.getClient(), input.mergeRequest.getId(),
				CcpCommentUtils::isMelnevoFindingsComment);
	}

	@Override
	protected void deleteInlineTestGapCommentsAfterCommentLimitExceeded(SchedulingParameters schedulingParams,
			MergeRequestAnnotationInput input) throws ServiceCallException, StorageException {
		deleteMelnevoComments(clientHelper.getClient(), input.mergeRequest.getId(),
				CcpCommentUtils::isMelnevoInlineTestGapComment);
	}

	@Override
	protected void deleteExistingTestGapSummaryComments(SchedulingParameters schedulingParams,
			MergeRequestAnnotationInput input) throws ServiceCallException {
		// Goes through the wrapping getClient, since this override declares only
		// ServiceCallException.
		deleteMelnevoComments(getClient(), input.mergeRequest.getId(),
				CcpCommentUtils::isMelnevoTestGapSummaryComment);
	}

	@Override
	protected void postTestGapSummaryComment(SchedulingParameters schedulingParams, long pullRequestId,
			String commentContent) throws ServiceCallException {
		// The repository is taken from the helper again after the client has been obtained.
		getClient().postComment(clientHelper.getRepository(), pullRequestId, commentContent);
	}

	/** Returns the client, for the methods that may only throw service call exceptions. */
	private BitbucketCloudClient getClient() throws ServiceCallException {
		try {
			return clientHelper.getClient();
		} catch (StorageException e) {
			// The storage failure is kept as the cause, so callers handle it like any other failed
			// service call.
			throw new ServiceCallException(e);
		}
	}
}
