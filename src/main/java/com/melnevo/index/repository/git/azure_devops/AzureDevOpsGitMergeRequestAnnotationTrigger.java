/*
 * Connects the base merge request annotation trigger to Azure DevOps by overriding its hooks. The
 * hooks write badges and the comment limit warning into the pull request description between the
 * two markers, post the findings vote as a pull request status, and replace Melnevo comment
 * threads. Every hook goes through the shared client field, so createMergeRequestProvider must
 * have run on the same instance before any of them. Inline annotation first deletes the earlier
 * matching comments and then posts one thread per file and start line. The test gap summary has
 * its own pair of delete and post hooks.
 */
package com.melnevo.index.repository.git.azure_devops;

import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;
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
import com.melnevo.index.repository.git.azure_devops.model.AzureDevOpsGitPullRequestDto;
import com.melnevo.index.repository.git.azure_devops.model.AzureDevOpsGitPullRequestStatusDto;
import com.melnevo.index.repository.git.azure_devops.model.AzureDevOpsGitPullRequestThreadDto;
import com.melnevo.index.repository.git.azure_devops.model.AzureDevOpsGitStatusContextDto;
import com.melnevo.index.repository.git.azure_devops.model.AzureDevOpsGitThreadCommentDto;
import com.melnevo.index.repository.git.common.CcpCommentUtils;
import com.melnevo.index.repository.git.common.CommitVotingTriggerBase.SchedulingParameters;
import com.melnevo.index.repository.git.common.voting_info.FindingsVotingInfo;

/**
 * Annotates Azure DevOps pull requests: badges in the description, the findings vote as pull request status, and
 * findings, test gaps and the test gap summary as comment threads. The client is only set in
 * {@link #createMergeRequestProvider(SchedulingParameters)}, which runs first.
 */
public class AzureDevOpsGitMergeRequestAnnotationTrigger
		extends MergeRequestAnnotationTriggerBase<AzureDevOpsGitPullRequestDto, MergeRequestBuildJob> {

	/**
	 * Also handed to the client, so the client logs under this class.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Marks the start of Melnevo's part of the description (an invisible markdown comment). */
	public static final String MARKER_START = "[//]: # (Melnevo start)";

	/** Marks the end of Melnevo's part of the description. */
	public static final String MARKER_END = "[//]: # (Melnevo end)";

	/** The context of Melnevo's findings status. */
	private static final AzureDevOpsGitStatusContextDto FINDINGS_STATUS_CONTEXT = new AzureDevOpsGitStatusContextDto(
			"Melnevo", "melnevo-findings");

	/**
	 * Stays null until createMergeRequestProvider runs, and each run replaces it. After that, the
	 * hooks use the client built from the most recent scheduling parameters.
	 */
	private AzureDevOpsGitClient client;

	@Override
	protected ERepositoryConnector getRepositoryConnector() {
		return ERepositoryConnector.AZURE_DEVOPS_GIT;
	}

	@Override
	protected MergeRequestProvider<AzureDevOpsGitPullRequestDto, MergeRequestBuildJob> createMergeRequestProvider(
			SchedulingParameters schedulingParameters) throws StorageException {
		// The account comes from the connector of the scheduling parameters and is read through
		// the global storage system. A storage failure here surfaces as the StorageException this
		// method declares.
		ExternalAccount credentials = MergeRequestUpdateTriggerBase.extractCredentials(
				schedulingParameters.connector(), indexLayer.openGlobalStorageSystem());
		String repositoryPath = getRepositoryPath(schedulingParameters.connector());
		// The client and the provider share one repository path, so provider lookups and
		// annotations address the same repository.
		client = new AzureDevOpsGitClient(credentials, repositoryPath, StorageException::new, LOGGER);
		return new AzureDevOpsGitMergeRequestProvider(repositoryPath, client);
	}

	@Override
	protected void addBadgesToMergeRequest(SchedulingParameters schedulingParams, MergeRequestAnnotationInput input,
			String badgeAsMarkdown) throws ServiceCallException {
		long id = input.mergeRequest.getId();
		// The description is fetched fresh on every call instead of being taken from the input,
		// and the write-back goes through the callback. The marker pair decides which part of the
		// description belongs to Melnevo.
		MergeRequestAnnotationUtils.updateDescription(client.getPullRequest(id).getDescription(), badgeAsMarkdown,
				MARKER_START, MARKER_END, isBadgeSetToTopPosition(schedulingParams.connector()),
				description -> client.updatePullRequestDescription(id, description));
	}

	@Override
	protected void addLineCommentLimitWarningToDescription(SchedulingParameters schedulingParams,
			MergeRequestAnnotationInput input, String commentLimitWarningExceededMessage,
			String commentLimitWarningFormat) throws ServiceCallException {
		long id = input.mergeRequest.getId();
		// Unlike the badge update, this writes back on every call whatever the compiled
		// description is, with no callback.
		client.updatePullRequestDescription(id, MergeRequestAnnotationUtils.compileDescriptionWithLimitCommentWarning(
				commentLimitWarningExceededMessage, client.getPullRequest(id).getDescription(), MARKER_START,
				MARKER_END, commentLimitWarningFormat));
	}

	/** Votes with a status on the latest iteration of the pull request. */
	@Override
	protected EVotingState addFindingsVote(FindingsVotingInfo findingsVotingInfo,
			SchedulingParameters schedulingParams, MergeRequestAnnotationInput input) throws ServiceCallException {
		long id = input.mergeRequest.getId();
		// One boolean drives both the posted state and the returned voting state, so the two
		// always agree.
		boolean positive = findingsVotingInfo.isPositiveVote();
		// The iteration id is looked up from the service during this call and is not taken from
		// the input. The status therefore attaches to whichever iteration is latest at that
		// moment.
		client.createPullRequestStatus(id, new AzureDevOpsGitPullRequestStatusDto(
				positive ? AzureDevOpsGitPullRequestStatusDto.SUCCEEDED : AzureDevOpsGitPullRequestStatusDto.FAILED,
				findingsVotingInfo.getTitle(), FINDINGS_STATUS_CONTEXT,
				input.createMergeRequestDetailsLink(schedulingParams.linkProvider()), client.getLatestIterationId(id)));
		return positive ? EVotingState.VOTED_POSITIVE : EVotingState.VOTED_NEGATIVE;
	}

	@Override
	protected Set<MergeRequestAnnotationMechanism> getMergeRequestAnnotationMechanisms(
			ConnectorConfiguration connector) {
		// Only inline comments are returned, whatever the connector configuration says.
		return EnumSet.of(MergeRequestAnnotationMechanism.INLINE_COMMENTS);
	}

	/**
	 * Replaces Melnevo's earlier findings and test gap comments by one thread for each changed line with comments;
	 * comments on files the pull request does not change are left out.
	 */
	@Override
	protected void addInlineComments(SchedulingParameters schedulingParams, MergeRequestAnnotationInput input,
			List<IReviewComment> reviewComments, MergeRequestAnnotationMechanism mechanism)
			throws ServiceCallException {
		long id = input.mergeRequest.getId();
		// Old findings and inline test gap comments are removed before new ones are posted, so a
		// rerun does not duplicate them. Test gap summary comments do not match this filter and
		// are left alone.
		deleteMelnevoComments(id, body -> CcpCommentUtils.isMelnevoFindingsComment(body)
				|| CcpCommentUtils.isMelnevoInlineTestGapComment(body));
		// Set.copyOf drops duplicate paths and gives constant-time lookups for the filter below.
		// It throws if the client returns a null path.
		Set<String> changedFiles = Set.copyOf(client.getChangedFiles(id));
		Map<Pair<String, Integer>, List<IReviewComment>> commentsByLine = reviewComments.stream()
				.filter(comment -> changedFiles.contains(comment.getLocation().getUniformPath()))
				.collect(Collectors.groupingBy(
						comment -> new Pair<>(comment.getLocation().getUniformPath(), comment.getStartLine())));
		for (Map.Entry<Pair<String, Integer>, List<IReviewComment>> entry : commentsByLine.entrySet()) {
			String path = entry.getKey().getFirst();
			int line = entry.getKey().getSecond();
			// The same line is passed twice, each time followed by 1, and it is also given to the
			// content builder.
			client.createPullRequestThread(id, new AzureDevOpsGitPullRequestThreadDto(path,
					CcpCommentUtils.createInlineCommentMarkdownContent(entry.getValue(), line), line, 1, line, 1));
		}
	}

	/** Deletes Melnevo's comments matching the filter from all threads of the pull request. */
	private void deleteMelnevoComments(long pullRequestId, Predicate<String> commentFilter)
			throws ServiceCallException {
		// One service call is made per matching comment. The threads themselves are not deleted,
		// only their comments.
		for (AzureDevOpsGitPullRequestThreadDto thread : client.getPullRequestThreads(pullRequestId)) {
			if (thread.isDeleted()) {
				continue;
			}
			for (AzureDevOpsGitThreadCommentDto comment : thread.getComments()) {
				// The null check runs before the filter, so the predicates never receive null
				// content.
				if (comment.getContent() != null && commentFilter.test(comment.getContent())) {
					client.deletePullRequestComment(pullRequestId, thread.getId(), comment.getId());
				}
			}
		}
	}

	@Override
	protected void deleteInlineFindingsCommentsAfterCommentLimitExceeded(SchedulingParameters schedulingParams,
			MergeRequestAnnotationInput input) throws ServiceCallException {
		deleteMelnevoComments(input.mergeRequest.getId(), CcpCommentUtils::isMelnevoFindingsComment);
	}

	@Override
	protected void deleteInlineTestGapCommentsAfterCommentLimitExceeded(SchedulingParameters schedulingParams,
			MergeRequestAnnotationInput input) throws ServiceCallException {
		deleteMelnevoComments(input.mergeRequest.getId(), CcpCommentUtils::isMelnevoInlineTestGapComment);
	}

	@Override
	protected void deleteExistingTestGapSummaryComments(SchedulingParameters schedulingParams,
			MergeRequestAnnotationInput input) throws ServiceCallException {
		deleteMelnevoComments(input.mergeRequest.getId(), CcpCommentUtils::isMelnevoTestGapSummaryComment);
	}

	@Override
	protected void postTestGapSummaryComment(SchedulingParameters schedulingParams, long pullRequestId,
			String commentContent) throws ServiceCallException {
		// Unlike the inline threads, this thread is built without a path or line numbers.
		client.createPullRequestThread(pullRequestId, new AzureDevOpsGitPullRequestThreadDto(commentContent, null));
	}
}
