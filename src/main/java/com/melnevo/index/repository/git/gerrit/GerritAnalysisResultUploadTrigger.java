/*
 * Handles Gerrit voting for analysis results: it decides which commits may vote, builds the voting
 * input, persists it and uploads it. calculateVotingInput rejects non-Gerrit branches and resolves
 * the connector and its external account. It then builds the review comment engine, finds the
 * findings index of the latest older voted patch set, creates a GerritAnalysisResultUploader and
 * asks it for the GerritVotingInput. The uploader travels with that input in the VotingInput
 * record, so persistVotingInput and performVoting reuse the same uploader instance.
 * calculateVotingInput also stores the connector in a field that getCommitTreeNodes asserts is
 * set, so it must run first on the instance.
 */
package com.melnevo.index.repository.git.gerrit;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.accounts.ExternalAccountIndex;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.core.committree.CommitTree;
import com.melnevo.core.committree.CommitTreeNode;
import org.solmerio.engine.index.IndexLayer;
import com.melnevo.core.rest.client.authenticaton.ERestClientAuthenticationMode;
import org.solmerio.engine.index.run.progress.AnalysisState;
import org.solmerio.engine.index.run.progress.EAnalysisState;
import com.melnevo.index.external.update.EExternalUploadType;
import com.melnevo.index.merge_request.MergeRequest;
import com.melnevo.index.comments.ReviewCommentEngine;
import com.melnevo.index.comments.ReviewCommentTriggerParameters;
import com.melnevo.index.comments.IFindingClusterStrategy;
import com.melnevo.index.merge_request.voting.VotingException;
import com.melnevo.index.merge_request.voting.VotingRecord;
import com.melnevo.index.repository.RepositoryLogEntryAggregate;
import com.melnevo.index.repository.git.common.CcpIntegrationFeatureEnablements;
import com.melnevo.index.repository.git.common.CommitVotingTriggerBase;
import com.melnevo.index.repository.git.common.IVotingInput;
import com.melnevo.index.repository.git.common.VotingConnectorUtils;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.solmerio.engine.core.cancel.ExecutionCanceledException;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.jspecify.annotations.Nullable;

/**
 * Voting trigger for uploading analysis results to Gerrit.
 */
public class GerritAnalysisResultUploadTrigger
		extends CommitVotingTriggerBase<GerritAnalysisResultUploadTrigger.VotingInput> {

	/**
	 * Null until calculateVotingInput runs, then overwritten on each call; getCommitTreeNodes
	 * depends on it being set.
	 */
	private @Nullable ConnectorConfiguration connector;

	@Override
	protected ERepositoryConnector getRepositoryConnector() {
		return ERepositoryConnector.GERRIT;
	}

	@Override
	protected Pair<MergeRequest, VotingInput> calculateVotingInput(SchedulingParameters schedulingParams)
			throws StorageException, VotingException {
		// A non-Gerrit branch ends as a skip, thrown before any account or index lookup happens.
		if (!GerritUtils.isGerritBranch(schedulingParams.schedulingCommit().getBranchName())) {
			throw GerritVotingSkippedException.notAGerritBranch(schedulingParams.schedulingCommit());
		}

		// Kept in the field so that getCommitTreeNodes can later reach the same connector's commit
		// tree.
		connector = schedulingParams.connector();

		Optional<ExternalAccount> externalAccountOption = getGerritExternalAccount(connector, indexLayer);
		// A missing account is a voting error, not a skip, unlike the branch check above.
		if (externalAccountOption.isEmpty()) {
			throw new VotingException.Error(schedulingParams.schedulingCommit(), "Gerrit account credentials not found");
		}
		ExternalAccount externalAccount = externalAccountOption.get();

		GerritConfigurationParameters gerritConfigurationParameters = new GerritConfigurationParameters(
				CcpIntegrationFeatureEnablements.isIgnoreYellowFindingsForVotesEnabled(connector),
				CcpIntegrationFeatureEnablements.isIgnoreYellowFindingsForCommentsEnabled(connector),
				CcpIntegrationFeatureEnablements.isDetailedLineCommentsForFindingsEnabled(connector),
				CcpIntegrationFeatureEnablements.isVotingForFindingsEnabled(connector));

		// This single parameters object feeds the cluster strategy, the comment engine and,
		// through its tracked findings index, the uploader.
		ReviewCommentTriggerParameters reviewCommentTriggerParameters = createReviewCommentTriggerParameters(
				schedulingParams.schedulingCommit());

		IFindingClusterStrategy findingClusterStrategy = IFindingClusterStrategy.create(
				CcpIntegrationFeatureEnablements.isCommentAggregationEnabled(connector),
				reviewCommentTriggerParameters);

		ReviewCommentEngine reviewCommentEngine = ReviewCommentEngine.create(reviewCommentTriggerParameters,
				findingClusterStrategy, repositoryPathView, schedulingParams.schedulingCommit(),
				schedulingParams.linkProvider());

		// May be null when no older patch set of this change was voted on in live analysis; the
		// uploader receives it as is.
		TrackedFindingsByIdIndex latestVotedPatchSetFindingsIndex = getTrackedFindingsByIdIndexForLatestVotedPatchSet(
				GerritUtils.parseGerritBranch(schedulingParams.schedulingCommit().getBranchName()),
				schedulingParams.schedulingCommit());

		GerritIndexParameters indexes = createGerritIndexParameters(schedulingParams);

		GerritAnalysisResultUploader gerritAnalysisResultUploader = new GerritAnalysisResultUploader(
				schedulingParams.schedulingCommit(), jobDescriptor.getParameter(), getReviewLabel(connector),
				getRestClientAuthenticationMode(connector), indexes,
				reviewCommentTriggerParameters.getTrackedFindingsByIdIndex(), latestVotedPatchSetFindingsIndex,
				gerritConfigurationParameters, schedulingParams.linkProvider(), externalAccount,
				VotingConnectorUtils.getOnFileFindingsAnnotationIncludeExcludePatterns(connector),
				connector.getIdentifier(), reviewCommentEngine,
				CcpIntegrationFeatureEnablements.isTestGapIntegrationEnabled(connector), getIndexLayer(),
				getProjectId(),
				CcpIntegrationFeatureEnablements.isCommitAlertsIntegrationEnabled(schedulingParams.connector()));

		GerritVotingInput votingInput = gerritAnalysisResultUploader.calculateVotingInput();
		// The merge request becomes the pair's key, and the uploader is bundled with its input so
		// later steps keep using it.
		return Pair.createPair(votingInput.mergeRequest,
				new VotingInput(gerritAnalysisResultUploader, votingInput));
	}

	/**
	 * Returns the index {@link TrackedFindingsByIdIndex} for the latest voted patch set older than the provided
	 * {@link GerritPatchSetInfo} object that is in {@link EAnalysisState#LIVE_ANALYSIS}, if one exists. Otherwise,
	 * returns <code>null</code>.
	 */
	private TrackedFindingsByIdIndex getTrackedFindingsByIdIndexForLatestVotedPatchSet(
			GerritPatchSetInfo currentPatchSet, CommitDescriptor schedulingCommit)
			throws StorageException, VotingException.Error {
		// All patch set branches of one change share this prefix, which selects the siblings of
		// the current patch set among the known branches.
		String changeBranchNamePrefix = currentPatchSet.getChangeBranchNamePrefix();
		CommitTree commitTree = getCommitTree(
				GerritFindingBlacklistTrigger.getGerritRepositoryConnector(metaIndex));
		// Sorted in reverse natural order, so index 0 holds the greatest patch set, which the next
		// check requires to be the current one.
		List<GerritPatchSetInfo> patchSets = commitTree.getAllKnownBranchNames().stream()
				.filter(branchName -> branchName.startsWith(changeBranchNamePrefix)).map(GerritUtils::parseGerritBranch)
				.sorted(Comparator.reverseOrder()).toList();
		// Voting stops with an error if a newer patch set than the one being voted on is already
		// known.
		if (!currentPatchSet.equals(patchSets.get(0))) {
			throw new VotingException.Error(schedulingCommit,
					"Unexpectedly encountered newer Gerrit patch set while voting: " + patchSets.get(0));
		}
		// Walks from the next older patch set downwards. For patch sets 5 (current), 4 and 3: if 4
		// has no VOTED record it is skipped, and if 3 has one and is in live analysis, 3's head
		// index is returned. A voted patch set that is not in live analysis does not end the
		// search; older ones are still checked.
		for (int i = 1; i < patchSets.size(); i++) {
			String gerritBranchName = patchSets.get(i).getBranchName();
			PairList<CommitDescriptor, VotingRecord> allRecordsForBranch = votingRecordIndex
					.getAllRecordsForBranch(gerritBranchName);
			if (allRecordsForBranch.getSecondList().stream().noneMatch(
					votingRecord -> votingRecord.getState() == VotingRecord.EVotingState.VOTED)) {
				// No VotingRecord in this Gerrit branch, meaning a next older Gerrit branch
				// needs to be checked.
				continue;
			}

			// The state may be null, and a null state is treated like any state other than
			// LIVE_ANALYSIS.
			AnalysisState analysisState = analysisStateIndex.getAnalysisState(gerritBranchName);

			if (analysisState != null && analysisState.getState() == EAnalysisState.LIVE_ANALYSIS) {
				// Opens the index at the head of that older patch set's branch.
				return openIndexInProject(TrackedFindingsByIdIndex.class,
						HistoryAccessOption.readHead(gerritBranchName));
			}
		}
		// Reached when no older patch set qualifies, including when the current patch set is the
		// only one.
		return null;
	}

	@Override
	protected void persistVotingInput(VotingInput input) throws StorageException {
		GerritAnalysisResultUploader gerritAnalysisResultUploader = input.uploader();
		gerritAnalysisResultUploader.persistVotingInput(input.input());
	}

	@Override
	protected VotingRecord.EVotingState performVoting(SchedulingParameters schedulingParams, VotingInput input)
			throws StorageException, VotingException, ExecutionCanceledException, ServiceCallException {
		GerritVotingInput votingInput = input.input();
		// The comment limit is read from the connector and written into the input just before
		// upload, replacing any earlier value.
		votingInput.findingsCommentsLimit = VotingConnectorUtils
				.getDetailedLineCommentsLimitForFindings(schedulingParams.connector());

		GerritAnalysisResultUploader gerritAnalysisResultUploader = input.uploader();
		return gerritAnalysisResultUploader.uploadVotingInput(votingInput);
	}

	private GerritIndexParameters createGerritIndexParameters(SchedulingParameters schedulingParams)
			throws StorageException {
		// Project storage is opened for the job's internal project; global storage is opened as
		// well, and both go to the uploader.
		ProjectStorageSystem projectStorageSystem = indexLayer
				.openProjectStorageSystem(jobDescriptor.getInternalProjectId());
		GlobalStorageSystem globalStorageSystem = indexLayer.openGlobalStorageSystem();
		return new GerritIndexParameters(projectStorageSystem, globalStorageSystem,
				schedulingParams.getHistoryAccessOption(), getParallelTaskExecutor());
	}

	@Override
	protected boolean isRelevantCommit(CommitDescriptor commit) throws StorageException {
		// A commit is relevant only if it is on a Gerrit branch, has no finding exclusion upload
		// logged, and is the latest known patch set of its change.
		String branchName = commit.getBranchName();
		if (!GerritUtils.isGerritBranch(branchName)) {
			return false;
		}

		RepositoryLogEntryAggregate entry = repositoryLogIndex.getEntry(commit);
		// A missing log entry counts as having no exclusion upload.
		if (entry != null && entry
				.containsConnectorIdentifier(EExternalUploadType.FINDING_EXCLUSION.getConnectorId())) {
			// If the commit has blacklisted findings its CCP should not cast a vote.
			return false;
		}

		GerritPatchSetInfo patchSet = GerritUtils.parseGerritBranch(branchName);
		String changeBranchNamePrefix = patchSet.getChangeBranchNamePrefix();
		CommitTree commitTree = getCommitTree(
				GerritFindingBlacklistTrigger.getGerritRepositoryConnector(metaIndex));
		List<String> gerritPatchSetBranches = CollectionUtils.filter(commitTree.getAllKnownBranchNames(),
				knownBranchName -> knownBranchName.startsWith(changeBranchNamePrefix));
		// If no latest patch set can be determined, the Optional is empty and the commit is not
		// relevant.
		Optional<GerritPatchSetInfo> latestPatchSet = GerritUtils.determineLatestPatchSet(gerritPatchSetBranches);
		return latestPatchSet.isPresent() && latestPatchSet.get().equals(patchSet);
	}

	@Override
	protected boolean isRelevantLogEntry(RepositoryLogEntryAggregate repositoryLogEntry) throws StorageException {
		// A log entry counts only when a voting connector is found for it.
		return getVotingConnector(repositoryLogEntry).isPresent();
	}

	/** Returns the {@link ExternalAccount} to be used for communicating with Gerrit for voting. */
	public static Optional<ExternalAccount> getGerritExternalAccount(ConnectorConfiguration gerritConnector,
																	 IndexLayer indexLayer) throws StorageException {
		// The connector's "Account" option must be set, or requireNonNull throws a
		// NullPointerException; the account is then looked up in the global index and may be
		// absent.
		return indexLayer.openGlobalIndex(ExternalAccountIndex.class)
				.getExternalAccount(Objects.requireNonNull(gerritConnector.getOptionValue("Account")));
	}

	/**
	 * Returns the {@link ERestClientAuthenticationMode} configured for the given Gerrit connector, basic
	 * authentication (the connector's default) when none is configured.
	 */
	public static ERestClientAuthenticationMode getRestClientAuthenticationMode(
			ConnectorConfiguration gerritConnector) {
		// Without the option, the BASIC constant's name is passed to fromId.
		return ERestClientAuthenticationMode.fromId(Optional.ofNullable(gerritConnector.getOptionValue(
				"Authentication Mode")).orElse(ERestClientAuthenticationMode.BASIC.name()));
	}

	private static String getReviewLabel(ConnectorConfiguration gerritConnector) {
		String reviewLabel = gerritConnector.getOptionValue("Review Label");
		// Falls back to the "Code-Review" label when none is configured.
		return Optional.ofNullable(reviewLabel).orElse("Code-Review");
	}

	@Override
	protected MergeRequest getMergeRequest(VotingInput input) {
		return input.input().mergeRequest;
	}

	@Override
	protected List<CommitTreeNode> getCommitTreeNodes(VotingInput input) throws StorageException {
		CCSMAssert.isNotNull(connector, "Connector should never be null after calculating voting input.");

		// Returns every node of the commit tree for the connector stored by calculateVotingInput.
		return getCommitTree(connector).getAllNodes();
	}

	/** Object to store the voting input between {@link #calculateVotingInput} and {@link #performVoting}. */
	protected record VotingInput(
			GerritAnalysisResultUploader uploader,
			GerritVotingInput input
	) implements IVotingInput {
	}

}
