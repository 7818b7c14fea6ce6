package com.melnevo.index.repository.git.common;

import static org.solmerio.lib.commons.collections.CollectionUtils.asHashSet;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.analysis.configuration.ConnectorUtils;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.core.analysis.trigger.PostRevisionAnalysisTriggerBase;
import com.melnevo.core.committree.CommitTree;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import com.melnevo.core.committree.CommitTreeNode;
import com.melnevo.core.committree.CommitTreeRevision;
import com.melnevo.core.committree.ICommitTreeNode;
import com.melnevo.core.config.MelnevoSystemProperties;
import com.melnevo.core.index.CommitDescriptorIndex;
import org.solmerio.engine.index.core.ProjectIndex;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.options.BaseUrlOption;
import org.solmerio.engine.index.run.progress.AnalysisState;
import org.solmerio.engine.index.run.progress.BranchAnalysisStateIndex;
import com.melnevo.index.commit_alert.CommitAlert;
import com.melnevo.index.commit_alert.CommitAlerts;
import com.melnevo.index.external.update.ExternalResultsPartitionLastUpdateIndex;
import com.melnevo.index.links.MelnevoCommitLinkProvider;
import com.melnevo.index.merge_request.MergeRequest;
import com.melnevo.index.merge_request.MergeRequestIdentifier;
import com.melnevo.index.comments.ReviewCommentTriggerParameters;
import com.melnevo.index.comments.ReviewCommentResolutionReasonParameters;
import com.melnevo.index.merge_request.voting.PostponedVotingIndex;
import com.melnevo.index.merge_request.voting.VotingException;
import com.melnevo.index.merge_request.voting.VotingException.Skipped;
import com.melnevo.index.merge_request.voting.VotingRecord;
import com.melnevo.index.merge_request.voting.VotingRecord.EVotingState;
import com.melnevo.index.merge_request.voting.VotingRecordIndex;
import com.melnevo.index.merge_request.voting.VotingRecorder;
import com.melnevo.index.merge_request.voting.VotingRecorder.VotingResult;
import org.solmerio.engine.index.shared.ECommitType;
import com.melnevo.index.repository.RepositoryLogEntryAggregate;
import com.melnevo.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.repository.RepositoryOriginalPathIndex;
import org.solmerio.engine.index.repository.RepositoryOriginalPathIndex.RepositoryOriginalPathView;
import com.melnevo.index.repository.git.common.merge_request_statistics.IMergeRequestStatisticsCollector;
import com.melnevo.index.testgap.assessment.AssessedTgaData;
import com.melnevo.index.testgap.assessment.AssessedTgaData.AssessedMethodData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.cancel.ExecutionCanceledException;
import org.solmerio.engine.core.logging.LoggingUtils;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * A base class for triggers that perform votes for commits on a branch after they have been analyzed.
 */
public abstract class CommitVotingTriggerBase<VOTING_INPUT extends IVotingInput> extends PostRevisionAnalysisTriggerBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Message to use if too many findings are added compared to the configured limit.
	 */
	public static final String FINDINGS_LINE_COMMENT_LIMIT_WARNING = "There are %s added findings. This number exceeds the set limit for findings to be shown as individual comments. Please navigate to [Melnevo](%s) instead for more findings details.";

	/**
	 * Message to use if too many test gaps are added compared to the configured limit.
	 */
	protected static final String TEST_GAPS_LINE_COMMENT_LIMIT_WARNING = "There are %s test gaps. This number exceeds the set limit for test gaps to be shown as individual comments. Please navigate to [Melnevo](%s) instead for more test gap details.";

	/**
	 * For some commits we encounter, we don't have an associated {@link VotingRecord} (e.g. because no voting
	 * connector was found). In this case we return a synthetic {@link VotingResult} to explain why we skipped voting.
	 */
	private static final VotingResult SKIPPED_VOTING_WITHOUT_TIMESTAMP = new VotingResult(
			EVotingState.SKIPPED, null, Collections.emptyList());

	/** The index for the analysis state of the branches. */
	protected BranchAnalysisStateIndex analysisStateIndex;

	/** The project's meta index. */
	protected MetaIndex metaIndex;

	/** The project's repository-log index. */
	protected RepositoryLogIndex repositoryLogIndex;

	/** The last successful voting input during this trigger execution. Reset before {@link #handleVotingRecordPersisted(VOTING_INPUT)} is called. */
	private @Nullable VOTING_INPUT lastSuccessfulVotingInput;

	/** The global server-options index which is used to read the base URL for the pull/merge request comments. */
	protected ServerOptionIndex serverOptionIndex;

	/** The index for looking up previous voting results. */
	protected VotingRecordIndex votingRecordIndex;

	protected CommitDescriptorIndex commitDescriptorIndex;

	private ExternalResultsPartitionLastUpdateIndex externalResultsPartitionLastUpdateIndex;

	/** The voting condition regarding external uploads. */
	private ExternalUploadsVotingCondition externalUploadsArePresentForVoting;

	/** The index for postponed voting records. */
	private PostponedVotingIndex postponedVotingIndex;

	/** A cache for the commits on branch that is shared across the trigger. */
	protected CommitsOnBranchCache commitsOnBranchCache;

	/**
	 * The {@link RepositoryOriginalPathView} for the repository connector that
	 * produces the source commit of the branch (for which this job is scheduled).
	 * It is initialized when the processing for that connector starts.
	 */
	protected RepositoryOriginalPathView repositoryPathView;

	private CommitTree commitTree;

	public static final String FINDINGS_BADGE_POSITION_OPTION_NAME = "Findings badge position";

	public static final String FINDINGS_BADGE_POSITION_OPTION_DESCRIPTION = "The position of where to display the findings badge in the pull request.";

	public final void execute() throws StorageException {
		CommitDescriptor schedulingCommit = Objects.requireNonNull(getSchedulingCommit());
		LOGGER.debug("Executing voting trigger '{}' for commit '{}'.", this.getClass()::getSimpleName,
				() -> schedulingCommit);
		openIndexes(schedulingCommit);
		// A fresh cache per execution, since it is built from the index opened just above.
		commitsOnBranchCache = new CommitsOnBranchCache(commitDescriptorIndex);

		ProjectIndex projectIndex = openGlobalStorageSystem().openGlobalIndex(ProjectIndex.class);
		ProjectInfo projectInfo = projectIndex.resolveProject(this.getProjectId());
		var recorder = new VotingRecorder(projectInfo.getPrimaryPublicId(), votingRecordIndex, repositoryLogIndex,
				externalResultsPartitionLastUpdateIndex, schedulingCommit);
		// The recorder persists whatever the voting run returns or throws; the post-persist hook
		// therefore runs only after record returns.
		recorder.record(() -> execute(schedulingCommit));
		onVotingRecordPersisted();
	}

	/**
	 * Called after the voting record was stored.
	 */
	private void onVotingRecordPersisted() {
		// The field is read and cleared before the hook runs, so a failing hook or a later
		// execution never sees a stale input. It stays null if no vote other than UNVOTED
		// succeeded.
		VOTING_INPUT input = lastSuccessfulVotingInput;
		lastSuccessfulVotingInput = null;

		// A hook failure is only logged because the voting record has already been stored and must
		// not be rolled back or reported as a voting failure.
		try {
			handleVotingRecordPersisted(input);
		} catch (StorageException e) {
			LOGGER.atError().withThrowable(e).withMarker(LoggingUtils.INTERACTION).log("Post-voting hook failed after voting record was persisted.");
		}
	}

	/**
	 * Called to persist further data after the voting record was persisted.
	 */
	protected void handleVotingRecordPersisted(@Nullable VOTING_INPUT input) throws StorageException {
		// By default, nothing is done here.
	}

	/**
	 * Called to handle a voting exception.
	 */
	protected void handleVotingException(SchedulingParameters schedulingParameters, MergeRequest mergeRequest, VotingException votingException) throws ExecutionCanceledException {
		// All exceptions are ignored by default.
	}

	protected ExternalUploadsVotingCondition getExternalUploadsVotingCondition() {
		return externalUploadsArePresentForVoting;
	}

	/** Returns the merge request of the given voting input. */
	protected abstract MergeRequest getMergeRequest(VOTING_INPUT votingInput);

	/** Returns the commit tree nodes for all commits of the voting input until at least the voting start commit */
	protected abstract List<CommitTreeNode> getCommitTreeNodes(VOTING_INPUT votingInput) throws StorageException;

	/**
	 * Calculates the duration from the latest vote or merge request creation to the current point in time. The start
	 * is at most the discovery timestamp of the oldest commit on the source branch present in the commit tree that is
	 * not older than the latest vote. If that commit was updated with a non-code commit, its discovery timestamp is
	 * used as the start.
	 */
	@VisibleForTesting
	public long calculateTimeToVote(VOTING_INPUT input) throws StorageException {
		MergeRequest mergeRequest = getMergeRequest(input);
		LOGGER.debug("Calculating time to vote for merge request with ID {}.", mergeRequest.identifier);

		long latestVote = getTimestampOfLatestVoteOrCreationDate(mergeRequest);
		LOGGER.debug("Timestamp of latest vote or creation date of merge request: {}", latestVote);

		List<CommitTreeNode> commitTreeNodes = getCommitTreeNodes(input);
		CCSMAssert.isNotNull(commitTreeNodes,
				"List should not be null as we lazy loaded it during voting input calculation.");
		// Only nodes of the source branch discovered at or after the latest vote are candidates;
		// the oldest of them marks the earliest change still waiting for a vote.
		Optional<CommitTreeNode> earliestVotableNode = commitTreeNodes.stream()
				.filter(node -> node.getBranchName().equals(mergeRequest.sourceBranch))
				.filter(node -> node.getDiscoveryTimestamp() >= latestVote)
				.min(Comparator.comparingLong(CommitTreeNode::getDiscoveryTimestamp));

		long timeToVoteEnd = DateTimeUtils.now().toEpochMilli();
		long earliestVotableChange = earliestVotableNode.map(CommitTreeNode::getDiscoveryTimestamp)
				.orElse(Long.MAX_VALUE);
		LOGGER.debug("The oldest commit tree node which needs to be voted on has a timestamp of {}",
				earliestVotableChange);

		// A votable commit of a non-code type (for example an upload) makes its own discovery time
		// the start, bypassing the merge request change timestamps.
		if (earliestVotableNode.isPresent()) {
			CommitTreeNode commitTreeNode = earliestVotableNode.get();
			LOGGER.debug("The oldest commit tree node we vote for is {}", commitTreeNode);
			var entry = repositoryLogIndex.getEntry(commitTreeNode.getCommitDescriptorWithOriginalTimestamp());
			if (entry != null && entry.getCommitTypes().stream().anyMatch(type -> type != ECommitType.CODE_COMMIT)) {
				long timeToVote = timeToVoteEnd - commitTreeNode.getDiscoveryTimestamp();
				LOGGER.debug(
						"The oldest commit tree node which needs to be voted on was updated with a non-code commit. We report a time to vote of {} ms, which is the difference of the current time and the time of discovery for the upload.",
						timeToVote);
				return timeToVote;
			}
		}


		return calculateTimeToVote(mergeRequest, latestVote, timeToVoteEnd, earliestVotableChange);
	}

	/**
	 * Picks the start of the time to vote as the earlier of the last relevant update and the
	 * oldest votable commit. Example: latest vote at 1000, merge request changes at 900, 1200 and
	 * 1500, oldest votable commit discovered at 1100, now 2000: the update is 1200, the start is
	 * min(1200, 1100) = 1100, so the result is 900 ms.
	 */
	private static long calculateTimeToVote(MergeRequest mergeRequest, long latestVote, long timeToVoteEnd, long earliestVotableChange) {
		// Only changes at or after the latest vote count, and the earliest of them is taken. With
		// no such change, the latest vote itself is used, so the max on the next line never falls
		// below the latest vote.
		long latestMergeRequestUpdate = mergeRequest.votingRelevantChangeTimestamps.stream().mapToLong(Long::longValue)
				.filter(l -> l >= latestVote).min().orElse(latestVote);
		long lastRelevantUpdate = Math.max(latestVote, latestMergeRequestUpdate);
		LOGGER.debug(
				"The latest update to the merge request was recorded at {}. This is the maximum value of our latest vote and the latest change to the merge request.",
				lastRelevantUpdate);


		// When no votable commit exists, earliestVotableChange is Long.MAX_VALUE, so the min
		// yields lastRelevantUpdate.
		long timeToVoteStart = Math.min(lastRelevantUpdate, earliestVotableChange);
		long timeToVote = timeToVoteEnd - timeToVoteStart;
		LOGGER.debug(
				"The earliest time we could have voted on this merge request was {}. This is the minimum value of the last update to the merge request/our latest vote AND the discovery time of the earliest commit we vote on. We report a time to vote of {}",
				timeToVoteStart, timeToVote);
		return timeToVote;
	}

	private long getTimestampOfLatestVoteOrCreationDate(MergeRequest mergeRequest) throws StorageException {
		VotingRecord latestVotingRecord = votingRecordIndex.getNewestRecordForBranch(mergeRequest.sourceBranch);
		if (latestVotingRecord.state != EVotingState.UNVOTED) {
			// A voting timestamp is set for all records that do not have voting state UNVOTED.
			return latestVotingRecord.getTimestamp().orElseThrow(
					() -> new AssertionError(
							"All VotingRecords which are not " + EVotingState.UNVOTED.name() + " should have a voting timestamp."));
		} else {
			// With no vote yet the creation date is the start; a missing creation date becomes -1,
			// so every change timestamp passes the ">= latestVote" filters.
			return Objects.requireNonNullElse(mergeRequest.getCreatedAt(), -1L);
		}
	}

	/**
	 * Performs a vote depending on the quality gate status.
	 *
	 * @return The {@link VotingResult} to persist.
	 */
	private VotingResult execute(CommitDescriptor schedulingCommit)
			throws StorageException, VotingException, ExecutionCanceledException, ServiceCallException {
		skipVotingIfPossible(schedulingCommit);

		List<RepositoryLogEntryAggregate> latestRelevantEntries = getLatestRelevantLogEntriesOnBranch(
				schedulingCommit);
		LOGGER.debug("Candidate commits for voting on {}: {}", schedulingCommit, latestRelevantEntries);

		// Empty happens when the branch has no commits in the cache, as during a rollback; the
		// voting is then skipped rather than failed.
		if (latestRelevantEntries.isEmpty()) {
			LOGGER.debug(
					"No analyzed commits found for voting on {}. This may happen during a rollback.",
					schedulingCommit);
			throw VotingException.Skipped.sourceCommitNotYetAnalyzed(schedulingCommit);
		}

		VotingResult state = computeVotingStateForCommit(schedulingCommit, latestRelevantEntries);
		LOGGER.debug("Final voting state for commit {}: {}", this.jobDescriptor.getSchedulingCommit(), state);
		return state;
	}

	/**
	 * Determines whether voting should be skipped completely for the currently
	 * analyzed commit or throws a {@link VotingException.Skipped} if skipping is necessary.
	 */
	protected void skipVotingIfPossible(CommitDescriptor schedulingCommit)
			throws StorageException, VotingException {
		if (!VotingRequirementsChecker.isCommitRelevantForVoting(schedulingCommit)
				|| !isRelevantCommit(schedulingCommit)
				|| isExcludedSourceBranch(schedulingCommit.getBranchName())) {
			// Any of the three conditions alone makes the commit irrelevant; the exception ends
			// voting before log entries are read.
			throw VotingException.Skipped.irrelevantCommit(schedulingCommit);
		}
	}

	private static boolean isExcludedSourceBranch(@NonNull String branchName) {
		// An unset system property means no branch is excluded.
		Boolean canSkip = MelnevoSystemProperties.EXCLUDED_MERGE_REQUEST_SOURCE_BRANCHES.getValue()
				.map(excludedBranches -> excludedBranches.contains(branchName)).orElse(false);
		if (canSkip) {
			LOGGER.info(
					"Skipping to vote because the branch of the currently analyzed commit is excluded by the system property {}.",
					MelnevoSystemProperties.EXCLUDED_MERGE_REQUEST_SOURCE_BRANCHES.getName());
		}

		return canSkip;
	}

	private VotingResult computeVotingStateForCommit(CommitDescriptor schedulingCommit,
													 List<RepositoryLogEntryAggregate> latestRelevantEntries)
			throws StorageException, VotingException, ExecutionCanceledException, ServiceCallException {
		ArrayList<VotingException> votingExceptions = new ArrayList<>();

		// Try the log entries in order until one of them yields a voting result that is not skipped.
		for (RepositoryLogEntryAggregate latestLogEntry : latestRelevantEntries) {
			try {
				VotingResult state = getVotingStateForLogEntry(schedulingCommit, latestLogEntry);
				// A skipped result lets the next older log entry be tried; only a non-skipped
				// result ends the loop.
				if (state.votingState() == EVotingState.SKIPPED) {
					continue;
				}
				return state;
			} catch (VotingException votingException) {
				votingExceptions.add(votingException);
			}
		}

		// if no logEntry resulted in a VotingResult.state and we got at least one VotingException
		// we throw the accumulated exception. we use the accumulation to prevent situations in which
		// the VotingException that really should get propagated gets silently suppressed.
		// e.g. because one repository results in skipped state and a second results in an error.
		throwAccumulatedExceptionsIfNotEmpty(votingExceptions);
		// Return a skipped state, meaning that no status should be set.
		return new VotingResult(EVotingState.SKIPPED, null, Collections.emptyList());
	}

	private static <T extends Exception> void throwAccumulatedExceptionsIfNotEmpty(Collection<T> exceptions)
			throws T {
		// Folds the list so the last exception is thrown and carries every earlier one as
		// suppressed, e.g. three failures A, B, C throw C with B suppressed, and B with A
		// suppressed. An empty list throws nothing.
		Optional<T> accumulatedException = exceptions.stream().reduce((earlierException, laterException) -> {
			laterException.addSuppressed(earlierException);
			return laterException;
		});
		if (accumulatedException.isPresent()) {
			throw accumulatedException.get();
		}
	}

	private VotingResult getVotingStateForLogEntry(CommitDescriptor schedulingCommit, RepositoryLogEntryAggregate latestLogEntry) throws StorageException, VotingException, ExecutionCanceledException, ServiceCallException {
		Optional<ConnectorConfiguration> connector = getVotingConnector(latestLogEntry);

		if (connector.isEmpty()) {
			LOGGER.debug(() -> "Not using commit " + latestLogEntry + " for voting on "
					+ this.jobDescriptor.getSchedulingCommit() + " as no voting connector was found!");

			// Return a skipped state without a time to vote.
			return SKIPPED_VOTING_WITHOUT_TIMESTAMP;
		}

		SchedulingParameters schedulingParameters = initSchedulingParameters(schedulingCommit, latestLogEntry,
				connector.get());
		return processLatestCommitForRepository(schedulingParameters);
	}

	private SchedulingParameters initSchedulingParameters(CommitDescriptor schedulingCommit,
														  RepositoryLogEntryAggregate latestLogEntry,
														  ConnectorConfiguration connector)
			throws StorageException, VotingException {
		MelnevoCommitLinkProvider linkProvider = new MelnevoCommitLinkProvider(
				BaseUrlOption.getBaseUrl(this.serverOptionIndex), this.getPrimaryPublicId(),
				schedulingCommit.toUnresolvedCommitDescriptor());
		CommitDescriptor sourceCommit = resolveSourceCommit(commitsOnBranchCache, analysisStateIndex,
				schedulingCommit);
		return new SchedulingParameters(schedulingCommit, latestLogEntry, sourceCommit, connector, linkProvider);
	}

	/**
	 * Returns the source commit of the branch (for which this scheduling commit was scheduled).
	 * <p>
	 * This is the latest commit on that branch if it is the scheduling commit. Otherwise, it is the latest analyzed
	 * commit if that is newer than the scheduling commit, or else the scheduling commit itself.
	 */
	@VisibleForTesting
	static CommitDescriptor resolveSourceCommit(CommitsOnBranchCache commitsOnBranchCache,
												BranchAnalysisStateIndex analysisStateIndex,
												CommitDescriptor schedulingCommit)
			throws StorageException, VotingException {
		String branchName = schedulingCommit.getBranchName();
		CommitDescriptor latestCommit = commitsOnBranchCache.getLatestCommitOnBranchFromCache(branchName)
				.orElseThrow(() -> new VotingException.Error(schedulingCommit,
						"Branch " + branchName + " has no commits in the commit descriptor index."));

		// Guards the assumption that schedulingCommit <= latestCommit
		if (latestCommit.getTimestamp() < schedulingCommit.getTimestamp()) {
			throw new VotingException.Error(schedulingCommit,
					"Scheduling commit " + schedulingCommit + " is newer than the latest commit " + latestCommit
							+ " of its branch in the commit descriptor index.");
		}

		// This means, the latest commit on the branch is also the currently analyzed commit -- the typical case
		if (latestCommit.getTimestamp() == schedulingCommit.getTimestamp()) {
			return latestCommit;
		}

		// Only in this case, we have to look up the analysis state.

		AnalysisState analysisState = analysisStateIndex.getAnalysisState(branchName);
		if (analysisState != null && analysisState.getTimestamp() > schedulingCommit.getTimestamp()) {
			return new CommitDescriptor(branchName, analysisState.getTimestamp());
		}

		return schedulingCommit;
	}

	protected abstract ERepositoryConnector getRepositoryConnector();

	/**
	 * Return a configured voting connector for the project that is part of the given log entry. If the log entry is
	 * {@code null} or none of the configured connectors is part of the log entry (e.g., if it was not run on this
	 * commit), we return {@link Optional#empty()}.
	 */
	protected Optional<ConnectorConfiguration> getVotingConnector(
			@Nullable RepositoryLogEntryAggregate repositoryLogEntry) throws StorageException {
		if (repositoryLogEntry == null) {
			return Optional.empty();
		}

		List<ConnectorConfiguration> relevantVotingConnectors = ConnectorUtils.getRepositoryConnectors(
				this.metaIndex, this.getRepositoryConnector());

		// A project running this trigger is expected to configure at least one connector of this
		// type; an empty list is treated as a broken configuration.
		CCSMAssert.isFalse(relevantVotingConnectors.isEmpty(),
				() -> "Unable to find voting connector of type " + this.getRepositoryConnector()
						+ " in project configuration.");

		// Any matching connector is accepted; if several match, which one is returned is not
		// defined.
		return relevantVotingConnectors.stream()
				.filter(connector -> repositoryLogEntry.containsConnectorIdentifier(connector.getIdentifier()))
				.findAny();
	}

	/**
	 * Evaluates the commit given in {@link SchedulingParameters#schedulingCommit()} which was processed by this
	 * connector (scheduling parameters contain connector information).
	 *
	 * @return The resulting voting status.
	 */
	private VotingResult processLatestCommitForRepository(SchedulingParameters schedulingParameters)
			throws StorageException, VotingException, ExecutionCanceledException, ServiceCallException {
		verifyNotCanceled();
		// The path view reads as of the scheduling commit and is replaced for each connector
		// tried, so subclasses see the view of the connector currently being processed.
		this.repositoryPathView = openIndexInProject(RepositoryOriginalPathIndex.class,
				HistoryAccessOption.readTimestamp(schedulingParameters.schedulingCommit.getBranchName(),
						schedulingParameters.schedulingCommit.getTimestamp()))
				.createView(schedulingParameters.connector.getIdentifier());
		initializeForSchedulingParameters(schedulingParameters);

		Pair<MergeRequest, VOTING_INPUT> mergeRequestAndVotingInput = calculateVotingInput(schedulingParameters);
		VOTING_INPUT input = mergeRequestAndVotingInput.getSecond();
		persistVotingInput(input);

		// The time to vote is computed before the requirement checks so it can also be attached to
		// the record of a failed or skipped vote.
		Long timeToVote = calculateTimeToVote(input);
		BuildCompletenessStatus buildCompletenessStatusAndBuildJobs = getBuildCompletenessStatus(input);
		IMergeRequestStatisticsCollector mergeRequestROILogger = IMergeRequestStatisticsCollector.create(
				this.getIndexLayer(), this.getProjectId(), input);
		MergeRequestIdentifier identifier = mergeRequestAndVotingInput.getFirst().identifier;
		try {
			checkVotingRequirements(schedulingParameters, identifier, buildCompletenessStatusAndBuildJobs);

			EVotingState votingState = performVoting(schedulingParameters, input);

			// Only a vote that actually set a state is handed to the post-persist hook.
			if (votingState != EVotingState.UNVOTED) {
				lastSuccessfulVotingInput = input;
			}

			mergeRequestROILogger.logVote(votingState);
			return new VotingResult(votingState, timeToVote, buildCompletenessStatusAndBuildJobs.relevantBuildJobs());
		} catch (VotingException e) {
			// The exception's record receives the time to vote before being rethrown, so the
			// persisted record carries it too.
			e.getRecord().setTimeToVote(timeToVote);
			mergeRequestROILogger.logVotingException(e);
			onVotingException(schedulingParameters, mergeRequestAndVotingInput.getFirst(), e);
			throw e;
		} finally {
			// The MR's postponed voting record is no longer relevant and can be removed.
			postponedVotingIndex.removePostponedVote(identifier);
		}
	}

	/**
	 * Cancellation inside the cleanup handler is only logged so the original voting exception
	 * still propagates.
	 */
	private void onVotingException(SchedulingParameters schedulingParameters, MergeRequest mergeRequest, VotingException votingException)  {
		try {
			handleVotingException(schedulingParameters, mergeRequest, votingException);
		} catch (ExecutionCanceledException ex) {
			LOGGER.error(
					LoggingUtils.INTERACTION,
					"Voting exception handler failed. Some state on the external system was probably not cleaned up.",
					ex
			);
		}
	}

	/** Returns whether all required builds are finished for this voting input. Default implementation returns false. */
	protected BuildCompletenessStatus getBuildCompletenessStatus(VOTING_INPUT input) {
		return new BuildCompletenessStatus(false, Collections.emptyList());
	}

	protected void initializeForSchedulingParameters(SchedulingParameters schedulingParameters) throws StorageException, ServiceCallException {
		// by default do nothing.
	}

	private void checkVotingRequirements(SchedulingParameters schedulingParams, MergeRequestIdentifier identifier,
										 BuildCompletenessStatus buildCompletenessStatusAndBuildJobs)
			throws VotingException {
		CommitDescriptor commit = schedulingParams.schedulingCommit;
		try {
			// The job parameter is parsed as a boolean; a missing or non-"true" value yields
			// false.
			new VotingRequirementsChecker(this.getPrimaryPublicId(), this.indexLayer.openGlobalStorageSystem(),
					this.indexLayer.openProjectStorageSystem(this.getProjectId())).checkVotingRequirements(
					Boolean.parseBoolean(this.jobDescriptor.getParameter()), commit, identifier,
					schedulingParams.connector, schedulingParams.sourceCommit, buildCompletenessStatusAndBuildJobs,
					externalUploadsArePresentForVoting);
		} catch (StorageException e) {
			// Storage failures during the checks become a voting error bound to the scheduling
			// commit, so they are recorded like other voting failures.
			throw new VotingException.Error(commit, e);
		}
	}

	/** Calculates the voting input (the pull request, voting assessment etc. as relevant to the subclass). */
	protected abstract Pair<MergeRequest, VOTING_INPUT> calculateVotingInput(SchedulingParameters schedulingParameters)
			throws VotingException, StorageException;

	/** Persists the given voting input for later inspection or usage. */
	protected abstract void persistVotingInput(VOTING_INPUT votingInput) throws StorageException, VotingException;

	/**
	 * Checks whether the currently analyzed commit belongs to a branch whose latest commit is newer than the currently
	 * analyzed commit
	 *
	 * @param commitTree The {@link CommitTree} to learn about the latest commit.
	 */
	public static boolean isNotLatestCommitOnBranch(CommitDescriptor schedulingCommit, CommitTree commitTree) {
		// Throws if the branch has no revision in the tree or the latest node has no adjusted
		// timestamp; callers must pass a tree that contains the branch.
		String latestRevision = commitTree.getLatestContainedRevisionForBranch(schedulingCommit.getBranchName())
				.orElseThrow();
		ICommitTreeNode node = Objects.requireNonNull(
				commitTree.getNodeByRevision(new CommitTreeRevision(latestRevision, schedulingCommit.getBranchName())));
		return node.getAdjustedTimestamp().orElseThrow() > schedulingCommit.getTimestamp();
	}

	/**
	 * @return the CommitTree of the given connector's repository. The tree is loaded once and then reused.
	 */
	protected final CommitTree getCommitTree(ConnectorConfiguration connector) throws StorageException {
		// The tree is cached for the whole trigger regardless of the connector passed; later calls
		// with another connector get the first tree.
		if (commitTree != null) {
			return commitTree;
		}
		String commitTreeIndexName = CommitTreeIndex.getIndexNameForRepository(connector.getIdentifier());
		commitTree = openNamedIndexInProject(commitTreeIndexName, CommitTreeIndex.class, null).loadTree();
		return commitTree;
	}

	/**
	 * Can be overridden in subclasses to open additional indexes. Overriding methods must call
	 * {@link CommitVotingTriggerBase#openIndexes(CommitDescriptor)}.
	 */
	protected void openIndexes(CommitDescriptor schedulingCommit) throws StorageException {
		// Read the external results update index as of the scheduling commit.
		HistoryAccessOption historyAccessOption = HistoryAccessOption
				.readTimestamp(schedulingCommit.getBranchName(), schedulingCommit.getTimestamp());
		// Only this index is read at the scheduling commit's point in history; the others are read
		// at their current state.
		externalResultsPartitionLastUpdateIndex = openIndexInProject(
				ExternalResultsPartitionLastUpdateIndex.class,
				historyAccessOption
		);
		analysisStateIndex = openIndexInProject(BranchAnalysisStateIndex.class);
		commitDescriptorIndex = openIndexInProject(CommitDescriptorIndex.class);
		metaIndex = openIndexInProject(MetaIndex.class);
		repositoryLogIndex = openIndexInProject(RepositoryLogIndex.class);
		serverOptionIndex = openGlobalIndex(ServerOptionIndex.class);
		ProjectStorageSystem projectStorage = openProjectStorageSystem();
		votingRecordIndex = projectStorage.openProjectIndex(VotingRecordIndex.class, null);
		externalUploadsArePresentForVoting = new ExternalUploadsVotingCondition(projectStorage,
				schedulingCommit);
		postponedVotingIndex = projectStorage.openProjectIndex(PostponedVotingIndex.class, null);
	}

	/**
	 * Returns true if this commit should proceed to voting. Returns false if not, for example if it does
	 * not correspond to the branches the voting should happen for or if it is discarded for other reasons.
	 */
	protected boolean isRelevantCommit(CommitDescriptor commit) throws StorageException {
		return true;
	}

	/**
	 * Retrieves the list of relevant logEntries (representing commits which are not discarded) in descending order
	 * on the current branch.
	 */
	private List<RepositoryLogEntryAggregate> getLatestRelevantLogEntriesOnBranch(
			CommitDescriptor schedulingCommit) throws StorageException, VotingException {
		List<CommitDescriptor> commitsOnBranch = commitsOnBranchCache
				.getCommitsOnBranchFromCache(schedulingCommit.getBranchName());
		if (commitsOnBranch.isEmpty()) {
			return Collections.emptyList();
		}

		Skipped skipException = null;
		List<RepositoryLogEntryAggregate> repositoryLogEntries = repositoryLogIndex.getEntries(commitsOnBranch);
		// There might be multiple latestRelevantCommitOnBranch e.g., 1 per branch collector
		List<RepositoryLogEntryAggregate> latestRelevantCommitOnBranchByRepositoryIdentifier = new ArrayList<>();
		// The log entries come back positionally aligned with commitsOnBranch, so index i pairs a
		// commit with its entry, which may be null.
		for (int i = 0; i < commitsOnBranch.size(); i++) {
			CommitDescriptor commit = commitsOnBranch.get(i);
			RepositoryLogEntryAggregate repositoryLogEntry = repositoryLogEntries.get(i);

			// Each rejected commit overwrites skipException, so the reason reported is the one of
			// the last rejected commit in list order.
			if (commit.getTimestamp() > schedulingCommit.getTimestamp()) {
				// commits newer than the scheduling commit are not used for voting
				skipException = Skipped.moreRecentCommitsOnBranch(schedulingCommit);
			} else if (repositoryLogEntry == null) {
				skipException = Skipped.repositoryLogEntryMissing(schedulingCommit);
			} else if (!this.isRelevantLogEntry(repositoryLogEntry)) {
				skipException = Skipped.noMergeRequestExists(schedulingCommit);
			} else {
				latestRelevantCommitOnBranchByRepositoryIdentifier.add(repositoryLogEntry);
			}
		}

		// Non-null here: the list is empty only if every commit was rejected, and at least one
		// commit exists because the empty case returned early.
		if (latestRelevantCommitOnBranchByRepositoryIdentifier.isEmpty()) {
			throw Objects.requireNonNull(skipException);
		}

		// Return the most recent entries first
		return latestRelevantCommitOnBranchByRepositoryIdentifier.reversed();
	}

	/**
	 * Returns true if this log entry and the commit descriptor of that log entry should proceed to voting.
	 * Returns false if not, for example if it is discarded for other reasons.
	 */
	protected abstract boolean isRelevantLogEntry(RepositoryLogEntryAggregate logEntry) throws StorageException;

	/** Passes the necessary information to the voting services to do the vote. */
	protected abstract EVotingState performVoting(SchedulingParameters schedulingParameters, VOTING_INPUT votingInput) throws StorageException, VotingException, ExecutionCanceledException, ServiceCallException;

	/** Logs all commented findings. */
	public static void logCommentedFindingsForCommit(CommitDescriptor sourceCommit,
													 List<TrackedFinding> commentedFindings) {
		LOGGER.info(LoggingUtils.INTERACTION,
				() -> "Commenting the following findings for " + sourceCommit + ":\n"
						+ commentedFindings.stream().map(TrackedFinding::toStringWithId).collect(Collectors.joining("\n")));
	}

	/** Logs all commented alerts. */
	public static void logCommentedAlertsForCommit(CommitDescriptor sourceCommit,
												   CommitAlerts commitAlerts) {
		LOGGER.info(LoggingUtils.INTERACTION, () -> "Commenting the following alerts for " + sourceCommit +
				":\n" + commitAlerts.getCommitAlerts().stream().map(CommitAlert::getMessage).collect(Collectors.joining("\n")));
	}

	/** Logs all commented test gaps. */
	protected static void logCommentedTestGapsForCommit(CommitDescriptor sourceCommit,
														List<AssessedMethodData> untestedMethods) {
		LOGGER.info(LoggingUtils.INTERACTION, () -> "Commenting the following test gaps for " + sourceCommit +
				":\n" + untestedMethods.stream().map(AssessedTgaData.AssessedMethodData::getMethodName).collect(Collectors.joining(",")));
	}

	/**
	 * Defines the possible locations for the findings badge.
	 */
	public enum EFindingsBadgePosition {
		TOP, BOTTOM,
	}

	/**
	 * The default location for the findings badge.
	 */
	public static final EFindingsBadgePosition FINDINGS_BADGE_POSITION_DEFAULT = EFindingsBadgePosition.TOP;

	@VisibleForTesting
	public record SchedulingParameters(CommitDescriptor schedulingCommit,
									   RepositoryLogEntryAggregate latestLogForConnector,
									   CommitDescriptor sourceCommit, ConnectorConfiguration connector,
									   MelnevoCommitLinkProvider linkProvider) {

		/**
		 * Reads the history as of the scheduling commit on its branch.
		 */
		public HistoryAccessOption getHistoryAccessOption() {
			return HistoryAccessOption
					.readTimestamp(schedulingCommit.getBranchName(), schedulingCommit.getTimestamp());
		}
	}

	/**
	 * Creates the parameters for the review-comment engine.
	 */
	protected ReviewCommentTriggerParameters createReviewCommentTriggerParameters(CommitDescriptor commit)
			throws StorageException {
		return ReviewCommentTriggerParameters.create(commit, openProjectStorageSystem());
	}

	/**
	 * Creates the parameters for the review-comment engine to add reply comments for resolved comment threads to reasons.
	 */
	protected ReviewCommentResolutionReasonParameters createReviewCommentResolutionReasonParameters(
			CommitDescriptor commit) throws StorageException {
		return ReviewCommentResolutionReasonParameters.create(BaseUrlOption.getBaseUrl(this.serverOptionIndex),
				this.getPrimaryPublicId(), commit, openProjectStorageSystem(), this.indexLayer.openGlobalStorageSystem());
	}

	/** {@inheritDoc} */
	@Override
	public Set<String> getReadStores() {
		// Declares the stores this trigger reads in addition to those of the base class.
		return CollectionUtils.unionSet(super.getReadStores(),
				asHashSet("repository-log", "external-results-partition-last-update", "_meta"));
	}

	/** {@inheritDoc} */
	@Override
	public Set<String> getWriteStores() {
		return CollectionUtils.unionSet(super.getWriteStores(), asHashSet("voting-records"));
	}
}
