package com.melnevo.index.merge_request;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.accounts.ExternalCredentialsIndex;
import com.melnevo.core.analysis.AnalysisStep;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.GlobalIndexAccess;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.annotations.StepParameter;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.trigger.ChangeRetrieverAnalysisStep;
import com.melnevo.core.analysis.trigger.PostRevisionCommitDescriptor;
import com.melnevo.core.option.server.ServerOptionIndex;
import org.solmerio.engine.index.run.progress.BranchAnalysisStateIndex;
import com.melnevo.index.repository.RepositoryChangeRetrieverBase;
import com.melnevo.index.repository.RepositoryRevisionIndex;
import com.melnevo.index.repository.base.AccountBasedRepositoryConnectorBase;
import com.melnevo.index.repository.git.common.GitRepositoryManagementConnectorDescriptorBase;
import com.melnevo.index.repository.git.cross_repo_merge_requests.CrossRepositoryMergeRequestSourceBranch;
import com.melnevo.index.repository.git.cross_repo_merge_requests.CrossRepositoryMergeRequestSourceBranchesIndex;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.pattern.IncludeExcludeRegexSupport;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.MergeRequestIdentifier;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Polls merge requests on a repository and stores the state in the index. Triggers the change retriever of the
 * repository if cross-repository merge request source branches were updated.
 */
@AnalysisStep
@SuppressWarnings("deprecation")
public abstract class MergeRequestSynchronizerBase<Provider extends MergeRequestProvider<PlatformSpecificMergeRequest, ?>, PlatformSpecificMergeRequest>
		extends ChangeRetrieverAnalysisStep {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The identifier of the repository. */
	@StepParameter("Repository identifier")
	private String repositoryIdentifier;

	@GlobalIndexAccess(EIndexAccessMode.READ_ONLY)
	protected ServerOptionIndex serverOptionIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	protected MergeRequestIndex mergeRequestIndex;

	@GlobalIndexAccess(EIndexAccessMode.READ_ONLY)
	private ExternalCredentialsIndex externalCredentialsIndex;

	/** Index to check if the head of source branch has already been analyzed for the MR. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	protected BranchAnalysisStateIndex branchAnalysisStateIndex;

	/** Index to check whether revisions are analyzed for the MR. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	protected RepositoryRevisionIndex repositoryRevisionIndex;

	@IndexAccess(value = EIndexAccessMode.READ_WRITE, indexName = "cross-repo-merge-request-source-branches")
	private CrossRepositoryMergeRequestSourceBranchesIndex crossRepoMergeRequestSourceBranchesIndex;

	@StepParameter("build-job-polling-interval")
	private int buildJobPollingInterval;

	/**
	 * Time when the synchronizer was started. Polling intervals are computed relative to this time.
	 */
	private final Instant synchronizerStartInstant = Instant.now();

	@Override
	public CommitDescriptor executeAndReturnCommitResult() throws StorageException {
		try {
			Provider provider = createMergeRequestProvider();

			PostRevisionCommitDescriptor mergeRequestSyncResult = new PostRevisionCommitDescriptor();
			// Polling is throttled per repository by the stored timestamp. Skipping it still
			// returns an empty descriptor, so the result merge below always has two operands.
			if (lastMergeRequestPollTimeExceedsInterval(provider.getRepositoryName())) {
				mergeRequestSyncResult = synchronizeMergeRequests(provider);
			}

			PostRevisionCommitDescriptor mergeRequestBuildSyncResult = new PostRevisionCommitDescriptor();
			// A change in the configured build patterns forces a build check even when the
			// provider does not require build completeness or the interval has not elapsed.
			if (shouldSynchronizeBuildJobs(provider)) {
				mergeRequestBuildSyncResult = synchronizeMergeRequestsAndCheckForBuildCompleteness(provider);
			}

			return PostRevisionCommitDescriptor.mergePostRevisionCommitDescriptors(mergeRequestSyncResult,
					mergeRequestBuildSyncResult);
		} catch (ServiceCallException e) {
			// Platform errors are logged and turned into an empty result so the step does not
			// fail. Any partial index updates already made stay in place.
			LOGGER.error(e.getMessage(), e);
			return new PostRevisionCommitDescriptor();
		}
	}

	private boolean shouldSynchronizeBuildJobs(Provider provider) throws StorageException {
		if (configuredBuildPatternsChanged(provider)) {
			return true;
		}
		return provider.requiresBuildCompletenessBeforeVoting()
				&& lastBuildJobPollTimeExceedsInterval(provider.getRepositoryName());
	}

	@VisibleForTesting
	protected boolean configuredBuildPatternsChanged(Provider provider) throws StorageException {
		IncludeExcludeRegexSupport configuredBuildPatterns = provider.getConfiguredBuildJobIncludeExcludePatterns();
		IncludeExcludeRegexSupport storedBuildPatterns = mergeRequestIndex
				.getConfiguredBuildPatterns(provider.getRepositoryName());
		return !Objects.equals(configuredBuildPatterns, storedBuildPatterns);
	}

	/**
	 * Retrieves MRs from the platform API and synchronizes them with the index.
	 *
	 * @return a {@link PostRevisionCommitDescriptor} containing a list of MR commits that need to be re-analyzed by the
	 * following jobs.
	 */
	private PostRevisionCommitDescriptor synchronizeMergeRequests(Provider provider)
			throws ServiceCallException, StorageException {
		List<CommitDescriptor> reschedulePostRevisionTriggerCommits = new ArrayList<>();

		List<PlatformSpecificMergeRequest> platformMergeRequests = provider.getPlatformMergeRequests();
		List<MergeRequest> mergeRequests = provider.convertToMergeRequests(platformMergeRequests);

		boolean hadCrossRepositoryMergeRequestUpdates = updateCrossRepositoryMergeRequests(mergeRequests,
				platformMergeRequests, provider, reschedulePostRevisionTriggerCommits);
		updateNotOpenMergeRequests(provider, mergeRequests);

		// The start instant is stored, not the current time, so work done during this run does not
		// shift the next interval. It is written only if the sync above completed without
		// throwing.
		mergeRequestIndex.setLastMergeRequestPollTimestamp(provider.getRepositoryName(), synchronizerStartInstant);

		// Only a change in the cross-repository source-branch index schedules the repository's
		// change retriever. Otherwise the partition trigger name stays null and only the collected
		// commits are rescheduled.
		if (hadCrossRepositoryMergeRequestUpdates) {
			return new PostRevisionCommitDescriptor(reschedulePostRevisionTriggerCommits,
					buildChangeRetrieverTriggerName(),
					/* runPostBuildCompletenessTriggers= */false);
		} else {
			return new PostRevisionCommitDescriptor(reschedulePostRevisionTriggerCommits,
					/* partitionTriggerName= */null,
					/* runPostBuildCompletenessTriggers= */false);
		}
	}

	/**
	 * The name is built from the repository identifier and the simple class name of the change
	 * retriever, for example "...ChangeRetriever" from a fully qualified "a.b.ChangeRetriever".
	 */
	private String buildChangeRetrieverTriggerName() {
		return TriggerBuilder.buildTriggerName(repositoryIdentifier, StringUtils.getLastPart(
				getChangeRetrieverClass().getName(), '.'));

	}

	/**
	 * Updates the indexes for cross-repository MRs. Adds {@link CommitDescriptor}s of MR source branches whose head
	 * commit was not processed yet to the given list.
	 *
	 * @return whether there were any changes in the {@link CrossRepositoryMergeRequestSourceBranchesIndex}.
	 */
	private boolean updateCrossRepositoryMergeRequests(List<MergeRequest> mergeRequests,
			List<PlatformSpecificMergeRequest> platformMergeRequests, Provider provider,
			List<CommitDescriptor> reschedulePostRevisionTriggerCommits) throws StorageException {
		boolean hadCrossRepoMergeRequestUpdates = false;

		// The two lists are walked by index, so the provider's convertToMergeRequests must return
		// one MergeRequest per platform MR, in the same order. Filtering or reordering there would
		// pair an MR with the wrong platform object.
		for (int i = 0; i < mergeRequests.size(); i++) {
			MergeRequest mergeRequest = mergeRequests.get(i);
			PlatformSpecificMergeRequest platformMergeRequest = platformMergeRequests.get(i);
			// Always update the index. Re-associate former target branch, if necessary.
			if (mergeRequest.shouldBeRemovedFromIndex()) {
				handleInactiveMergeRequest(mergeRequest.identifier, platformMergeRequest, provider);
			} else {
				// The |= operator keeps the loop going over all MRs, so every source branch is
				// updated even after the first change is seen.
				hadCrossRepoMergeRequestUpdates |= updateCrossRepositoryMergeRequestSourceBranchesIndex(
						platformMergeRequest, provider);
				// We may not re-associate the MR if it is not analyzed yet. For new MRs there is
				// nothing to re-associate.
				if (mergeRequestIndex.reAssociateMergeRequest(mergeRequest)) {
					// The cross-repository source branch is passed when present and null
					// otherwise, so the head commit is looked up in the source repository for MRs
					// coming from another repository.
					Optional<CommitDescriptor> commit = MergeRequestUtils.retrieveMergeRequestHeadCommitIfLive(
							mergeRequest, repositoryRevisionIndex, branchAnalysisStateIndex,
							provider.getCrossRepositorySourceBranch(platformMergeRequest).orElse(null));
					commit.ifPresent(reschedulePostRevisionTriggerCommits::add);
				}
			}
		}
		return hadCrossRepoMergeRequestUpdates;
	}

	private void handleInactiveMergeRequest(MergeRequestIdentifier mergeRequestIdentifier,
			PlatformSpecificMergeRequest platformMergeRequest, MergeRequestProvider<PlatformSpecificMergeRequest, ?> provider)
			throws StorageException {

		// The MR is removed before its source branch is marked inactive. Both happen on every
		// inactive MR, whether or not it was stored.
		mergeRequestIndex.removeMergeRequest(mergeRequestIdentifier);

		Optional<CrossRepositoryMergeRequestSourceBranch> crossRepositorySourceBranch = provider
				.getCrossRepositorySourceBranch(platformMergeRequest);
		if (crossRepositorySourceBranch.isPresent()) {
			crossRepoMergeRequestSourceBranchesIndex.storeInactive(crossRepositorySourceBranch.get());
		}
	}

	/**
	 * Inserts or updates the source branch information of the provided merge request in the {@link
	 * CrossRepositoryMergeRequestSourceBranchesIndex} if necessary.
	 *
	 * @return whether the index was changed.
	 */
	private boolean updateCrossRepositoryMergeRequestSourceBranchesIndex(PlatformSpecificMergeRequest platformMergeRequest,
			Provider provider) throws StorageException {
		Optional<CrossRepositoryMergeRequestSourceBranch> sourceBranch = provider
				.getCrossRepositorySourceBranch(platformMergeRequest);

		if (sourceBranch.isPresent()) {
			return crossRepoMergeRequestSourceBranchesIndex.updateActive(sourceBranch.get());
		}
		return false;
	}

	/**
	 * Synchronizes merge requests from the platform and checks if the build pipeline for the merge requests is
	 * complete or not. If completeness detected, it creates {@link PostRevisionCommitDescriptor} which will trigger
	 * relevant jobs.
	 */
	@VisibleForTesting
	protected PostRevisionCommitDescriptor synchronizeMergeRequestsAndCheckForBuildCompleteness(Provider provider)
			throws ServiceCallException, StorageException {

		List<CommitDescriptor> reschedulePostRevisionTriggerCommits = new ArrayList<>();

		List<MergeRequest> mergeRequestsToCheckForBuildCompleteness = determineMergeRequestsToCheckForBuildCompleteness(
				mergeRequestIndex.getAllMergeRequests(), provider);
		boolean shouldRunPostBuildCompletenessTriggers = false;

		for (MergeRequest mergeRequest : mergeRequestsToCheckForBuildCompleteness) {
			PlatformSpecificMergeRequest platformMergeRequest = provider.getPlatformMergeRequest(mergeRequest.getId());

			// A null from the platform means the MR is gone, so it is dropped from the index
			// without any conversion.
			if (platformMergeRequest == null) {
				// The merge request could not be found on the platform anymore. Removing the merge request.
				mergeRequestIndex.removeMergeRequest(mergeRequest.identifier);
				continue;
			}

			MergeRequest updatedMergeRequest = provider.convertToMergeRequest(platformMergeRequest);
			if (updatedMergeRequest.shouldBeRemovedFromIndex()) {
				// The stored identifier is used, not that of the updated MR, so the index entry
				// that was read is the one removed.
				mergeRequestIndex.removeMergeRequest(mergeRequest.identifier);
				continue;
			}

			if (mergeRequestIndex.reAssociateMergeRequest(updatedMergeRequest)) {
				Optional<CommitDescriptor> commit = MergeRequestUtils.retrieveMergeRequestHeadCommitIfLive(
						updatedMergeRequest, repositoryRevisionIndex, branchAnalysisStateIndex,
						provider.getCrossRepositorySourceBranch(platformMergeRequest).orElse(null));
				commit.ifPresent(reschedulePostRevisionTriggerCommits::add);
			}

			// The trigger flag is set only on a transition from incomplete to complete. An MR
			// whose build was already complete when stored does not fire the post-build triggers
			// again.
			if (!mergeRequest.buildPipelineInfo.isBuildComplete()
					&& updatedMergeRequest.buildPipelineInfo.isBuildComplete()) {
				shouldRunPostBuildCompletenessTriggers = true;
			}
		}

		// Reached only if every platform call succeeded. A ServiceCallException leaves the old
		// timestamp, so the build check is retried on the next run.
		mergeRequestIndex.setLastBuildJobPollTimestamp(provider.getRepositoryName(), synchronizerStartInstant);
		return new PostRevisionCommitDescriptor(reschedulePostRevisionTriggerCommits,
				/* partitionTriggerName= */null, shouldRunPostBuildCompletenessTriggers);
	}

	@VisibleForTesting
	protected boolean lastMergeRequestPollTimeExceedsInterval(String repositoryName) throws StorageException {
		Instant lastPollTimestamp = mergeRequestIndex.getLastMergeRequestPollTimestamp(repositoryName);
		int mergeRequestPollingIntervalSeconds = GitRepositoryManagementConnectorDescriptorBase.MERGE_REQUEST_POLLING_INTERVAL_SECONDS;
		// Compared in whole epoch seconds, so sub-second differences never delay a poll. With a
		// stored timestamp of 1000 s and an interval of 60 s, the poll runs once the start instant
		// is at 1060 s or later, since 1060 <= 1060.
		return lastPollTimestamp.plusSeconds(mergeRequestPollingIntervalSeconds).getEpochSecond() <= synchronizerStartInstant.getEpochSecond();
	}

	@VisibleForTesting
	protected boolean lastBuildJobPollTimeExceedsInterval(String repositoryName) throws StorageException {
		Instant lastPollTimestamp = mergeRequestIndex.getLastBuildJobPollTimestamp(repositoryName);
		return lastPollTimestamp.plusSeconds(buildJobPollingInterval).getEpochSecond() <= synchronizerStartInstant.getEpochSecond();
	}

	/**
	 * Determines which merge requests should be checked for build completeness based on the update information
	 * stored for the merge requests.
	 */
	@VisibleForTesting
	protected List<MergeRequest> determineMergeRequestsToCheckForBuildCompleteness(List<MergeRequest> mergeRequests,
			Provider provider) throws StorageException {

		// Filter merge requests to just return the ones, which belong to the current repository
		List<MergeRequest> relevantMergeRequests = CollectionUtils.filter(mergeRequests,
				mr -> mr.getRepositoryName().equalsIgnoreCase(provider.getRepositoryName()));

		// This is the only place that persists the new patterns. Once they are stored,
		// configuredBuildPatternsChanged returns false on later runs, so the full re-check happens
		// once per change. It must run after shouldSynchronizeBuildJobs has already seen the
		// change.
		if (configuredBuildPatternsChanged(provider)) {
			mergeRequestIndex.setConfiguredBuildPatterns(provider.getRepositoryName(),
					provider.getConfiguredBuildJobIncludeExcludePatterns());
			return relevantMergeRequests;
		}

		// MRs without an update time are never rechecked here. Otherwise only those updated within
		// MERGE_REQUEST_LAST_UPDATE_PERIOD_SECONDS before the start instant qualify. For example,
		// with a period of 3600 s, an MR updated at 0 s qualifies while the start is at 3600 s or
		// earlier.
		return CollectionUtils.filter(relevantMergeRequests,
				mr -> mr.updatedAt != null &&
						Instant.ofEpochMilli(mr.updatedAt)
								.plusSeconds(
										GitRepositoryManagementConnectorDescriptorBase.MERGE_REQUEST_LAST_UPDATE_PERIOD_SECONDS)
								.getEpochSecond() >= synchronizerStartInstant.getEpochSecond());
	}

	/**
	 * Creates and returns the {@link Provider}.
	 */
	protected abstract Provider createMergeRequestProvider() throws StorageException, ServiceCallException;

	/**
	 * Retrieves credentials associated to given account. Throws if not found.
	 */
	protected ExternalCredentials getExternalCredentials(String accountIdentifier) throws StorageException {
		// A missing account becomes a StorageException so that callers only have to handle the
		// exception types already declared.
		return AccountBasedRepositoryConnectorBase.getExternalCredentials(accountIdentifier, externalCredentialsIndex) //
				.orElseThrow(() -> new StorageException("Account doesn't exist: " + accountIdentifier));
	}

	/**
	 * Checks if all merge requests ({@link MergeRequest}) stored in the index are still open. If a MR is not open
	 * in the platform anymore, it gets removed from the index.
	 */
	private void updateNotOpenMergeRequests(MergeRequestProvider<PlatformSpecificMergeRequest, ?> provider,
			List<MergeRequest> mergeRequests) throws StorageException, ServiceCallException {
		List<MergeRequest> storedMergeRequests = this.mergeRequestIndex.getAllMergeRequests();
		// removeAll relies on MergeRequest equality. What remains are stored MRs that are not in
		// the current open list, across all repositories.
		storedMergeRequests.removeAll(mergeRequests);
		LOGGER.info(
				"Found {} MRs, which are stored, but not listed as open on the code collaboration platform with ids {}",
				storedMergeRequests.size(),
				storedMergeRequests.stream().map(storedMergeRequest -> storedMergeRequest.identifier.toString())
						.collect(Collectors.joining(",")));

		String repositoryName = this.getRepositoryName();

		for (MergeRequest storedMergeRequest : storedMergeRequests) {
			// Stored MRs of other repositories share the index, so only those of this repository
			// are queried on the platform. The log above still counts all of them.
			if (repositoryName.equals(storedMergeRequest.getRepositoryName())) {
				MergeRequest mergeRequest = provider.getMergeRequest(storedMergeRequest.getId());
				if (mergeRequest == null) {
					// The MR could not be found on the platform anymore
					mergeRequestIndex.removeMergeRequest(storedMergeRequest.identifier);
				} else if (mergeRequest.shouldBeRemovedFromIndex()) {
					// Happens, when we switch from active to inactive
					mergeRequestIndex.removeMergeRequest(mergeRequest.identifier);
				} else {
					// Re-associates if needed
					mergeRequestIndex.reAssociateMergeRequest(mergeRequest);
				}
			}
		}
	}

	/** Returns the name of the repository */
	protected abstract String getRepositoryName();

	/** Returns the {@link RepositoryChangeRetrieverBase} whose trigger is scheduled on cross-repository MR updates. */
	protected abstract Class<? extends RepositoryChangeRetrieverBase> getChangeRetrieverClass();

}
