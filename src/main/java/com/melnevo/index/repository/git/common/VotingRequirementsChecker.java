/*
 * Decides whether a merge request vote should be posted, and signals "no" by throwing
 * VotingException.Skipped instead of returning a flag. checkVotingRequirements runs
 * commit-specific checks (already voted, waiting for build jobs), then the commit-independent
 * checks (shadow mode, JVM-flag exclusion, enabled integrations, branch analysis state), then the
 * source-commit repository and external-upload checks. The first failing check decides the
 * reported reason. Project indices are reached through suppliers created in the constructor, and
 * the ignored pull requests are parsed once from a system property when the class is loaded.
 */
package com.melnevo.index.repository.git.common;

import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.config.MelnevoSystemProperties;
import com.melnevo.core.index.CommitDescriptorIndex;
import com.melnevo.core.options.ShadowModeOption;
import org.solmerio.engine.index.repository.PreCommitUtils;
import org.solmerio.engine.index.run.progress.AnalysisState;
import org.solmerio.engine.index.run.progress.EAnalysisState;
import org.solmerio.engine.index.run.progress.BranchAnalysisStateIndex;
import com.melnevo.index.external.update.ExternalResultsPartitionLastUpdateIndex;
import com.melnevo.index.merge_request.MergeRequestIdentifier;
import com.melnevo.index.merge_request.voting.PostponedVotingIndex;
import com.melnevo.index.merge_request.voting.VotingException;
import com.melnevo.index.merge_request.voting.VotingRecordIndex;
import org.solmerio.engine.index.shared.ECommitType;
import com.melnevo.index.repository.RepositoryLogEntryAggregate;
import com.melnevo.index.repository.RepositoryLogIndex;
import com.melnevo.wia.WiaUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.function.FunctionWithException;
import org.solmerio.lib.commons.function.SupplierWithException;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/** Class for checking whether voting requirements are met and voting should be performed. */
public class VotingRequirementsChecker {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Map of project IDs to pull request IDs that should be ignored for voting. */
	private static final ListMap<String, Long> IGNORED_PULL_REQUESTS = getIgnoredPullRequestsFromJvmFlags(MelnevoSystemProperties.IGNORED_PULL_REQUESTS.getValue().orElse(""));

	/** Set of all analysis states where voting should be done. */
	private static final Set<EAnalysisState> VOTING_OR_COMMENTING_RELEVANT_STATES = Collections.unmodifiableSet(
			EnumSet.of(EAnalysisState.CATCHUP_LIVE_ANALYSIS,
					EAnalysisState.LIVE_ANALYSIS,
					EAnalysisState.ROLLBACK_ANALYSIS));

	/**
	 * These indices are reached through memoizing suppliers, so opening storage is deferred until
	 * a check first calls get().
	 */
	private final SupplierWithException<VotingRecordIndex, StorageException> votingRecordIndex;
	private final SupplierWithException<BranchAnalysisStateIndex, StorageException> branchAnalysisStateIndex;
	private final SupplierWithException<CommitDescriptorIndex, StorageException> commitDescriptorIndex;
	/**
	 * This is a plain function rather than a memoized supplier, so each call opens the index
	 * again, reading at the given commit's branch and timestamp.
	 */
	private final FunctionWithException<CommitDescriptor, ExternalResultsPartitionLastUpdateIndex, StorageException> externalResultsPartitionLastUpdateIndexForCommit;
	private final SupplierWithException<RepositoryLogIndex, StorageException> repositoryLogIndex;
	/**
	 * This supplier is not memoized, so the shadow-mode option is read again on every check.
	 */
	private final SupplierWithException<Boolean, StorageException> isShadowModeEnabled;
	private final PublicProjectId publicProjectId;
	private final SupplierWithException<PostponedVotingIndex, StorageException> postponedVotingIndex;

	public VotingRequirementsChecker(PublicProjectId publicProjectId, GlobalStorageSystem globalStorageSystem, ProjectStorageSystem projectStorageSystem) {
		this.publicProjectId = publicProjectId;
		this.votingRecordIndex = SupplierWithException.memoize(
				() -> projectStorageSystem.openProjectIndex(VotingRecordIndex.class, null));

		this.branchAnalysisStateIndex = SupplierWithException.memoize(
				() -> projectStorageSystem.openProjectIndex(BranchAnalysisStateIndex.class, null));

		this.commitDescriptorIndex = SupplierWithException.memoize(
				() -> projectStorageSystem.openProjectIndex(CommitDescriptorIndex.class, null));

		this.externalResultsPartitionLastUpdateIndexForCommit = commit -> projectStorageSystem.openProjectIndex(
				ExternalResultsPartitionLastUpdateIndex.class, HistoryAccessOption.readTimestamp(commit.getBranchName(),
						commit.getTimestamp())
		);

		this.repositoryLogIndex = SupplierWithException.memoize(() -> projectStorageSystem.openProjectIndex(RepositoryLogIndex.class, null));
		this.postponedVotingIndex = SupplierWithException.memoize(() -> projectStorageSystem.openProjectIndex(PostponedVotingIndex.class,
				null));

		this.isShadowModeEnabled = () -> ShadowModeOption.isShadowModeEnabled(globalStorageSystem);
	}

	/**
	 * Returns a map of Project ID -> Pull Request IDs that should be skipped from voting
	 */
	@VisibleForTesting
	static ListMap<String, Long> getIgnoredPullRequestsFromJvmFlags(@Nullable String jvmFlag) {
		// An unset property arrives here as "" (the caller uses orElse("")), so an absent flag
		// ignores nothing and logs nothing.
		if (StringUtils.isEmpty(jvmFlag)) {
			return ListMap.emptyMap();
		}

		try {
			ListMap<String, Long> ignoredPullRequestsByProject = new ListMap<>();
			// The flag is flattened before ListMap.of builds the raw map; for example "p1 -> 1, p1
			// -> 2, p2 -> 5" becomes ["p1","1","p1","2","p2","5"].
			ListMap<String, String> rawMap = ListMap.of(splitByCommasAndArrows(jvmFlag));
			for (String projectId : rawMap.getKeys()) {
				for (String pullRequestId : Objects.requireNonNull(rawMap.getCollection(projectId))) {
					// A non-numeric id such as "x" throws NumberFormatException, which discards
					// the whole flag, not just that entry.
					ignoredPullRequestsByProject.add(projectId.trim(), Long.parseLong(pullRequestId.trim()));
				}
			}
			return ignoredPullRequestsByProject;
		} catch (AssertionError | NumberFormatException | ArrayIndexOutOfBoundsException e) {
			// Any format failure drops the entire property and returns an empty map, so no pull
			// request is excluded; it is logged at fatal level with the property name.
			LOGGER.atFatal()
					.withThrowable(e)
					.log("Ignoring system property {} as the value does not conform to the specified format.",
							MelnevoSystemProperties.IGNORED_PULL_REQUESTS.getName());
			return ListMap.emptyMap();
		}
	}

	private static String @NonNull [] splitByCommasAndArrows(@NonNull String jvmFlag) {
		// The flag is split on commas first, then each segment on "->", and every piece is
		// trimmed, so "a->1 , b -> 2" yields a, 1, b, 2.
		return Arrays.stream(jvmFlag.split(","))
				.flatMap(segment -> Arrays.stream(segment.split("->")).map(String::trim))
				.toArray(String[]::new);
	}

	/**
	 * Determines if voting is necessary for this PR and throws a {@link VotingException.Skipped} if that's not the
	 * case.
	 */
	public void checkVotingRequirements(
			boolean forceNewVote,
			CommitDescriptor commit,
			MergeRequestIdentifier mergeRequestIdentifier,
			ConnectorConfiguration connector,
			@Nullable CommitDescriptor sourceCommit,
			@Nullable BuildCompletenessStatus buildCompletenessStatus,
			@Nullable ExternalUploadsVotingCondition externalUploadsArePresentForVoting
	) throws VotingException.Skipped, StorageException {
		// The checks run in a fixed order, and the first one that matches decides the skip reason.
		if (alreadyVoted(forceNewVote, commit, mergeRequestIdentifier, buildCompletenessStatus)) {
			throw VotingException.Skipped.alreadyVoted(commit);
		}

		// This skips only while an earlier successful vote was made on an incomplete build for the
		// same relevant jobs and the build is still incomplete.
		if (isWaitingForRelevantBuildJobs(commit, buildCompletenessStatus)) {
			throw VotingException.Skipped.waitingForRelevantBuildJobs(commit);
		}

		// The branch of the commit being voted on is used to look up the analysis state.
		checkCommitIndependentVotingRequirements(commit, mergeRequestIdentifier, commit.getBranchName(), connector);

		// A source commit is optional; when one is given and its log entry cannot be found, a
		// StorageException propagates instead of a skip.
		if (sourceCommit != null && isCodeCommitForDifferentRepository(sourceCommit, connector)) {
			throw VotingException.Skipped.commitIsFromOtherRepository(commit, connector);
		}

		// A null condition means there is no external-upload requirement.
		if (externalUploadsArePresentForVoting != null && !externalUploadsArePresentForVoting.isFulfilledFor(connector)) {
			throw VotingException.Skipped.waitingForExternalUploads(commit);
		}
	}

	/**
	 * Determines if voting is possible in general (independent of the commit that we might want to vote for) for this
	 * project and throws a {@link VotingException.Skipped} if that's not the case.
	 * <p>
	 * The passed commit may be null, in which case the branch name is used to describe the skipped vote.
	 */
	public void checkCommitIndependentVotingRequirements(
			@Nullable CommitDescriptor commit,
			MergeRequestIdentifier mergeRequestIdentifier,
			String branchName,
			ConnectorConfiguration connector
	) throws VotingException.Skipped, StorageException {
		// The commit may be null here and is passed unchanged into the exception.
		if (isShadowModeEnabled()) {
			throw VotingException.Skipped.shadowModeEnabled(commit);
		}

		if (isPullRequestExcludedViaJvmFlags(mergeRequestIdentifier)) {
			throw VotingException.Skipped.excludedViaJvmFlag(mergeRequestIdentifier.id(), commit);
		}

		if (!CcpIntegrationFeatureEnablements.isAnyVotingRelevantIntegrationEnabled(connector)) {
			throw VotingException.Skipped.integrationDisabled(commit, connector);
		}

		// Only this check distinguishes a null commit, falling back to the branch name to describe
		// the skipped vote.
		if (!shouldVoteDuringCurrentAnalysisState(branchName, mergeRequestIdentifier)) {
			if (commit == null) {
				throw VotingException.Skipped.votingIrrelevantAnalysisState(branchName);
			} else {
				throw VotingException.Skipped.votingIrrelevantAnalysisState(commit);
			}
		}
	}

	@VisibleForTesting
	boolean isShadowModeEnabled() throws StorageException {
		return isShadowModeEnabled.get();
	}

	@VisibleForTesting
	boolean isPullRequestExcludedViaJvmFlags(MergeRequestIdentifier mergeRequestIdentifier) {
		// The isEmpty test avoids a lookup when no flag is set; otherwise the project's id list is
		// searched, so "proj -> 42" excludes merge request 42 of project "proj" only.
		return !IGNORED_PULL_REQUESTS.isEmpty() &&
				IGNORED_PULL_REQUESTS.getCollectionOrEmpty(publicProjectId.projectId).contains(mergeRequestIdentifier.id());
	}

	@VisibleForTesting
	boolean alreadyVoted(
			boolean forceNewVote,
			CommitDescriptor commit,
			MergeRequestIdentifier mergeRequestIdentifier,
			@Nullable BuildCompletenessStatus buildCompletenessStatus
	) throws StorageException {
		// A recorded successful vote counts as already voted only if no re-vote trigger holds; for
		// example, with forceNewVote set this returns false and voting proceeds.
		return commitHasSuccessfulVote(commit) && !isCommitNeedsNewVote(forceNewVote,
				commit,
				buildCompletenessStatus,
				mergeRequestIdentifier
		);
	}

	@VisibleForTesting
	boolean commitHasSuccessfulVote(CommitDescriptor commit) throws StorageException {
		return votingRecordIndex.get().isMarkedAsSuccessfullyVoted(commit);
	}

	@VisibleForTesting
	boolean isWaitingForRelevantBuildJobs(
			CommitDescriptor commit,
			@Nullable BuildCompletenessStatus buildCompletenessStatus
	) throws StorageException {
		// All three conditions must hold; once the build reports complete, this returns false.
		return buildCompletenessStatus != null &&
				votingRecordIndex.get().isMarkedSuccessfullyVotedWithIncompleteBuild(commit,
						buildCompletenessStatus.relevantBuildJobs()) && !buildCompletenessStatus.isBuildComplete();
	}

	/**
	 * Melnevo Work-Item-Connector commits and commits on pre-commit branches are not relevant for voting.
	 */
	public static boolean isCommitRelevantForVoting(CommitDescriptor commit) {
		// This method is static and reads only the commit, not any index.
		return !WiaUtils.isWorkItemConnectorCommit(commit) && !PreCommitUtils.isPreCommitBranch(commit);
	}

	private boolean isCommitNeedsNewVote(
			boolean forceNewVote,
			CommitDescriptor schedulingCommit,
			BuildCompletenessStatus buildCompletenessStatus,
			MergeRequestIdentifier mergeRequestIdentifier
	) throws StorageException {
		// The triggers are evaluated left to right with short-circuiting, so forceNewVote=true
		// skips all storage reads, and the postponed-vote lookup runs only if the other triggers
		// are false.
		return forceNewVote ||
				existingVoteDidNotVoteOnAllPartitions(schedulingCommit) ||
				existingVoteDidNotIncludeAllBuildJobs(schedulingCommit, buildCompletenessStatus) ||
				hasPostponedVote(mergeRequestIdentifier);
		// todo: also check if commit was not triggered
	}

	@VisibleForTesting
	boolean existingVoteDidNotIncludeAllBuildJobs(
			CommitDescriptor schedulingCommit,
			BuildCompletenessStatus buildCompletenessStatus
	) throws StorageException {
		// Without a build status, no build-job comparison is possible, so this trigger never
		// fires.
		if (buildCompletenessStatus == null) {
			return false;
		}

		// A missing record gives false; a recorded job set of {a,b} compared with the current
		// {a,b,c} gives true, because the collections are compared with Objects.equals.
		return votingRecordIndex.get().getVotingRecord(schedulingCommit)
				.map(record -> !Objects.equals(record.getRelevantBuildJobs(),
						buildCompletenessStatus.relevantBuildJobs()))
				.orElse(false);
	}

	@VisibleForTesting
	boolean existingVoteDidNotVoteOnAllPartitions(CommitDescriptor schedulingCommit) throws StorageException {
		// The partitions updated with the commit, read as of that commit's timestamp, are handed
		// to the voting record index, which compares them against the existing vote.
		return votingRecordIndex.get().existingVoteDidNotVoteOnAllPartitions(schedulingCommit,
				externalResultsPartitionLastUpdateIndexForCommit.apply(schedulingCommit)
						.getPartitionsUpdatedWithCommit(schedulingCommit));
	}

	private boolean isCodeCommitForDifferentRepository(
			CommitDescriptor sourceCommit,
			ConnectorConfiguration connector
	) throws StorageException {
		RepositoryLogEntryAggregate logEntryOfSource = getLogEntryForCommitOrThrow(sourceCommit);

		// Null commit types count as not a code commit, so such a source never causes a skip here.
		boolean isCodeCommit = logEntryOfSource.getCommitTypes() != null &&
				logEntryOfSource.getCommitTypes().contains(ECommitType.CODE_COMMIT);

		// A code commit counts as coming from another repository when its log entry does not
		// contain this connector's identifier.
		String connectorId = connector.getOptionValue("Connector Identifier");
		return isCodeCommit && !logEntryOfSource.containsConnectorIdentifier(connectorId);
	}

	@VisibleForTesting
	RepositoryLogEntryAggregate getLogEntryForCommitOrThrow(CommitDescriptor sourceCommit)
			throws StorageException {
		RepositoryLogEntryAggregate logEntryOfSource = this.repositoryLogIndex.get()
				.getEntry(sourceCommit);
		if (logEntryOfSource == null) {
			// Fall back to the first actual commit at or before the source commit
			Optional<CommitDescriptor> actualCommit =
					this.commitDescriptorIndex.get().getFirstActualCommitBeforeOrAt(sourceCommit, 0L);
			// If no actual commit exists at or before the source commit, the entry stays null and
			// the code below throws.
			if (actualCommit.isPresent()) {
				logEntryOfSource = this.repositoryLogIndex.get().getEntry(actualCommit.get());
			}
		}

		// The analysis state is read only for the debug message; the exception is thrown whatever
		// the state is.
		if (logEntryOfSource == null) {
			AnalysisState analysisState = this.branchAnalysisStateIndex.get().getAnalysisState(sourceCommit.getBranchName());
			if (analysisState != null) {
				LOGGER.debug("Repository log entry of the source commit '{}' could not be found for branch '{}'. " +
						"The branch analysis state for this branch is: '{}'.", sourceCommit, sourceCommit.getBranchName(), analysisState);
			}
			throw new StorageException("Source commit " + sourceCommit + " was not found in repository log index.");
		}
		return logEntryOfSource;
	}

	/**
	 * Returns whether voting should be done during the current analysis state of the branch.
	 */
	@VisibleForTesting
	boolean shouldVoteDuringCurrentAnalysisState(String branchName, MergeRequestIdentifier mergeRequestIdentifier)
			throws StorageException {
		LOGGER.traceEntry("Checking if voting is possible in the current analysis state.");

		AnalysisState analysisState = getAnalysisStateForBranch(branchName);
		// A branch with no analysis state never votes.
		if (analysisState == null) {
			LOGGER.trace("No analysis state found for branch '{}'", branchName);
			return LOGGER.traceExit(false);
		}

		LOGGER.trace("Analysis state for branch '{}' is '{}", branchName, analysisState.toString());

		// Live, catch-up live and rollback analysis always allow voting; history analysis allows
		// it only when a postponed vote exists for the merge request; every other state is
		// refused.
		if (isVotingOrCommentingRelevantAnalysisState(analysisState.getState())) {
			return LOGGER.traceExit(true);
		} else if (analysisState.getState() == EAnalysisState.HISTORY_ANALYSIS) {
			// traceExit logs the message with the value and returns that same boolean.
			return LOGGER.traceExit("Has postponed vote: {}", hasPostponedVote(mergeRequestIdentifier));
		}

		return LOGGER.traceExit(false);
	}

	public static boolean isVotingOrCommentingRelevantAnalysisState(EAnalysisState analysisState) {
		return VOTING_OR_COMMENTING_RELEVANT_STATES.contains(analysisState);
	}

	@VisibleForTesting
	AnalysisState getAnalysisStateForBranch(String branchName) throws StorageException {
		AnalysisState analysisState = branchAnalysisStateIndex.get().getAnalysisState(branchName);
		LOGGER.atDebug().log("Analysis state for branch '{}' is '{}'.", branchName, analysisState);
		return analysisState;
	}

	@VisibleForTesting
	boolean hasPostponedVote(MergeRequestIdentifier mergeRequestIdentifier) throws StorageException {
		boolean hasPostponedVote = postponedVotingIndex.get().hasPostponedVote(mergeRequestIdentifier);
		LOGGER.debug("Merge request '{}' has postponed vote: {}.", mergeRequestIdentifier, hasPostponedVote);
		return hasPostponedVote;
	}

}
