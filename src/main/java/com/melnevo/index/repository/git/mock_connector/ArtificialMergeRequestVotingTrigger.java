/*
 * Builds the merge request provider for the artificial merge request connector from connector
 * options, and turns off every annotation and vote path this class overrides. The provider gets
 * the repository path, a repository URI made from the account URI, "source -> target" branch
 * pairs, trimmed build job names and the build include/exclude patterns. All deletion, comment,
 * badge and description overrides return without doing anything. The findings vote always reports
 * VOTING_DISABLED, so nothing is posted back to a merge request.
 */
package com.melnevo.index.repository.git.mock_connector;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.configuration.model.CollectionOptionDescriptorBase;
import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.index.merge_request.MergeRequest;
import com.melnevo.index.merge_request.MergeRequestAnnotationInput;
import com.melnevo.index.merge_request.MergeRequestAnnotationTriggerBase;
import com.melnevo.index.merge_request.MergeRequestBuildJob;
import com.melnevo.index.merge_request.MergeRequestProvider;
import com.melnevo.index.merge_request.MergeRequestUpdateTriggerBase;
import com.melnevo.index.comments.IReviewComment;
import com.melnevo.index.merge_request.voting.VotingRecord;
import com.melnevo.index.repository.git.common.CommitVotingTriggerBase;
import com.melnevo.index.repository.git.common.VotingConnectorUtils;
import com.melnevo.index.repository.git.common.voting_info.FindingsVotingInfo;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.EnumSet;
import java.util.List;
import java.util.regex.Pattern;

import org.solmerio.engine.core.cancel.ExecutionCanceledException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Voting trigger for the artificial merge request connector.
 * All annotations and votes are deactivated.
 */
public class ArtificialMergeRequestVotingTrigger
		extends MergeRequestAnnotationTriggerBase<MergeRequest, MergeRequestBuildJob> {

	/**
	 * Reads three options of the scheduled connector and wraps them, with credentials from global
	 * storage, into an ArtificialMergeRequestProvider.
	 */
	@Override
	protected MergeRequestProvider<MergeRequest, MergeRequestBuildJob> createMergeRequestProvider(
			CommitVotingTriggerBase.SchedulingParameters schedulingParameters) throws StorageException {
		// Credentials come from the global storage system; only their uri is used below, to build
		// the repository URI.
		ExternalAccount credentials = MergeRequestUpdateTriggerBase.extractCredentials(schedulingParameters.connector(),
				indexLayer.openGlobalStorageSystem());

		// The same option value is passed twice: once on its own and once appended to the account
		// URI, so a uri "U" and path "team/repo" give "U/team/repo".
		String repositoryPath = schedulingParameters.connector().getOptionValue("Repository Path");

		// The branch option is parsed as a string list, and each entry becomes a pair split on the
		// literal "->", for example "feature/x -> main" gives ("feature/x", "main"); the unchecked
		// suppression covers the raw type returned by the parse helper.
		@SuppressWarnings("unchecked")
		PairList<String, String> branchNames = CollectionOptionDescriptorBase.parseStringToListOfStrings(
				schedulingParameters.connector().getOptionValue("Branches for artificial merge requests")).stream()
				.map(stringEntry -> {
					// Pattern.quote makes split match "->" literally rather than as a regular
					// expression; an entry without "->" leaves no second element and fails on
					// branches[1], and text after a second "->" is dropped.
					String[] branches = stringEntry.split(Pattern.quote("->"));
					return Pair.createPair(branches[0].trim(), branches[1].trim());
				}).collect(PairList.toPairList());

		// Build job names are only trimmed, so an entry of blanks is kept as an empty name.
		List<String> buildJobs = CollectionOptionDescriptorBase.parseStringToListOfStrings(
				schedulingParameters.connector().getOptionValue("Build jobs for artificial merge requests")).stream()
				.map(String::trim).toList();

		try {
			return new ArtificialMergeRequestProvider(repositoryPath, credentials.uri + "/" + repositoryPath,
					branchNames, buildJobs,
					VotingConnectorUtils.getBuildIncludeExcludePatterns(schedulingParameters.connector()));
		} catch (URISyntaxException | RepositoryException | IOException e) {
			// URI, repository and I/O failures are rethrown as StorageException, the one checked
			// type this override declares.
			throw new StorageException(e);
		}
	}

	/**
	 * There are no inline findings comments to clean up, so this returns at once.
	 */
	@Override
	protected void deleteInlineFindingsCommentsAfterCommentLimitExceeded(
			CommitVotingTriggerBase.SchedulingParameters schedulingParams, MergeRequestAnnotationInput input) {
		return;
	}

	@Override
	protected void deleteInlineTestGapCommentsAfterCommentLimitExceeded(
			CommitVotingTriggerBase.SchedulingParameters schedulingParams,
			MergeRequestAnnotationInput input) throws ServiceCallException, StorageException, ExecutionCanceledException {
		return;
	}

	@Override
	protected void deleteExistingTestGapSummaryComments(CommitVotingTriggerBase.SchedulingParameters schedulingParams,
			MergeRequestAnnotationInput input) {
		return;
	}

	@Override
	protected void postTestGapSummaryComment(CommitVotingTriggerBase.SchedulingParameters schedulingParams,
			long pullRequestId, String commentContent) {
		//do nothing
	}

	@Override
	protected void addLineCommentLimitWarningToDescription(
			CommitVotingTriggerBase.SchedulingParameters schedulingParams,
			MergeRequestAnnotationInput input, String commentLimitWarningExceededMessage,
			String commentLimitWarningFormat) {
		//do nothing
	}

	/**
	 * Only inline comments are reported as the annotation mechanism, and addInlineComments below
	 * ignores what it is given.
	 */
	@Override
	protected EnumSet<MergeRequestAnnotationMechanism> getMergeRequestAnnotationMechanisms(
			ConnectorConfiguration connector) {
		return EnumSet.of(MergeRequestAnnotationMechanism.INLINE_COMMENTS);
	}

	@Override
	protected void addInlineComments(CommitVotingTriggerBase.SchedulingParameters schedulingParams,
			MergeRequestAnnotationInput input,
			List<IReviewComment> reviewComments,
			MergeRequestAnnotationMechanism commentMechanism) {

		//do nothing
	}

	@Override
	protected void addBadgesToMergeRequest(CommitVotingTriggerBase.SchedulingParameters schedulingParams,
			MergeRequestAnnotationInput input, String badgeAsMarkdown) {

		//do nothing
	}

	/**
	 * Identifies which repository connector this trigger serves.
	 */
	@Override
	protected ERepositoryConnector getRepositoryConnector() {
		return ERepositoryConnector.ARTIFICIAL_MERGE_REQUEST;
	}

	/**
	 * Reports VOTING_DISABLED without reading the findings info or contacting any server.
	 */
	@Override
	protected VotingRecord.EVotingState addFindingsVote(FindingsVotingInfo findingsVotingInfo,
			CommitVotingTriggerBase.SchedulingParameters schedulingParams,
			MergeRequestAnnotationInput input) {

		//do nothing
		return VotingRecord.EVotingState.VOTING_DISABLED;
	}

}
