package com.melnevo.index.merge_request;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.accounts.ExternalAccountIndex;
import com.melnevo.core.analysis.AnalysisStep;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.GlobalIndexAccess;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.annotations.StepParameter;
import com.melnevo.core.analysis.configuration.TriggerId;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.analysis.trigger.ChangeSynchronizerAnalysisStep;
import com.melnevo.core.analysis.trigger.IPostTriggerAction;
import com.melnevo.core.index.CommitDescriptorIndex;
import com.melnevo.core.runtime.api.scheduling.ISchedulerCommunicator;
import com.melnevo.core.runtime.api.scheduling.SchedulingReason;
import com.melnevo.core.option.server.ServerOptionIndex;
import org.solmerio.engine.index.run.progress.BranchAnalysisStateIndex;
import com.melnevo.index.repository.RepositoryChangeRetrieverBase;
import com.melnevo.index.repository.RepositoryRevisionIndex;
import com.melnevo.index.repository.git.common.GitRepositoryManagementConnectorDescriptorBase;
import com.melnevo.index.repository.git.cross_repo_merge_requests.CrossRepositoryMergeRequestSourceBranch;
import com.melnevo.index.repository.git.cross_repo_merge_requests.CrossRepositoryMergeRequestSourceBranchesIndex;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.pattern.IncludeExcludeRegexSupport;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.index.MetaIndex;

import jakarta.enterprise.inject.spi.CDI;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Polls merge requests on a repository and stores the state in the index. Triggers the change retriever of the
 * repository if cross-repository merge request source branches were updated, a forced vote on merge requests whose
 * voting-relevant state changed after their head was analyzed, and the post-build-completeness triggers when builds
 * completed.
 */
@AnalysisStep
@SuppressWarnings("deprecation")
public abstract class MergeRequestSynchronizerBase<Provider extends MergeRequestProvider<PlatformSpecificMergeRequest, ?>, PlatformSpecificMergeRequest>
		extends ChangeSynchronizerAnalysisStep {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The identifier of the connector. */
	@StepParameter("Connector Identifier")
	private String connectorIdentifier;

	/** Holds the project configuration, to find the connector of this synchronizer. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private MetaIndex metaIndex;

	@GlobalIndexAccess(EIndexAccessMode.READ_ONLY)
	protected ServerOptionIndex serverOptionIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	protected MergeRequestIndex mergeRequestIndex;

	@GlobalIndexAccess(EIndexAccessMode.READ_ONLY)
	private ExternalAccountIndex externalAccountIndex;

	/** Index to check if the head of source branch has already been analyzed for the MR. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	protected BranchAnalysisStateIndex branchAnalysisStateIndex;

	/** Index to check whether revisions are analyzed for the MR. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	protected RepositoryRevisionIndex repositoryRevisionIndex;

	@IndexAccess(value = EIndexAccessMode.READ_WRITE, indexName = CrossRepositoryMergeRequestSourceBranchesIndex.PLACEHOLDER)
	private CrossRepositoryMergeRequestSourceBranchesIndex crossRepoMergeRequestSourceBranchesIndex;

	/** Set only by connectors that can wait for build jobs (BuildCompletenessConnectorModule). */
	@StepParameter(value = "build-job-polling-interval", optional = true)
	private int buildJobPollingInterval;

	/** The interval in which the merge requests are polled from the platform. */
	@StepParameter(GitRepositoryManagementConnectorDescriptorBase.MERGE_REQUEST_POLLING_INTERVAL_PARAMETER)
	private Duration mergeRequestPollingInterval;

	/**
	 * Time when the synchronizer was started. Polling intervals are computed relative to this time.
	 */
	private final Instant synchronizerStartInstant = Instant.now();

	@Override
	protected Collection<? extends IPostTriggerAction.IChangeSynchronizerPostTriggerAction> executeChangeSynchronizer()
			throws StorageException {
		SynchronizationResult result = new SynchronizationResult();
		try {
			Provider provider = createMergeRequestProvider();

			// Polling is throttled per repository by the stored timestamp.
			if (lastMergeRequestPollTimeExceedsInterval(provider.getRepositoryPath())) {
				synchronizeMergeRequests(provider, result);
			}

			// A change in the configured build patterns forces a build check even when the
			// provider does not require build completeness or the interval has not elapsed.
			if (shouldSynchronizeBuildJobs(provider)) {
				synchronizeMergeRequestsAndCheckForBuildCompleteness(provider, result);
			}
		} catch (ServiceCallException e) {
			// Platform errors are logged and turned into an empty result so the step does not
			// fail. Any partial index updates already made stay in place.
			LOGGER.error(e.getMessage(), e);
		}

		scheduleFollowUpJobs(result);
		// Only a change in the cross-repository source-branch index schedules the repository's
		// change retriever.
		if (result.hadCrossRepositoryMergeRequestUpdates) {
			return List.of(new IPostTriggerAction.ScheduleChangeRetriever(
					TriggerId.ofChangeRetriever(getChangeRetrieverClass(), connectorIdentifier)));
		}
		return List.of();
	}

	/**
	 * Schedules a forced vote on the merge requests that need a new vote and, if builds completed, the
	 * post-build-completeness triggers of the project.
	 */
	private void scheduleFollowUpJobs(SynchronizationResult result) throws StorageException {
		if (result.mergeRequestsToVote.isEmpty() && !result.runPostBuildCompletenessTriggers) {
			return;
		}
		IndexLayer indexLayer = CDI.current().select(IndexLayer.class).get();
		ProjectInfo project = indexLayer.resolveProject(getProjectId());
		if (project == null) {
			throw new StorageException("Project " + getProjectId() + " does not exist.");
		}
		InternalProjectId projectId = project.getInternalId();
		if (!result.mergeRequestsToVote.isEmpty()) {
			ConnectorConfiguration connector = metaIndex.getValue(ProjectConfiguration.class).getConnectors().stream()
					.filter(configuration -> connectorIdentifier.equals(configuration.getIdentifier())).findAny()
					.orElseThrow(() -> new StorageException("Connector " + connectorIdentifier + " does not exist."));
			MergeRequestUpdateTriggerScheduler scheduler = new MergeRequestUpdateTriggerScheduler(projectId,
					CommitDescriptorIndex.open(indexLayer, projectId), indexLayer);
			for (MergeRequest mergeRequest : result.mergeRequestsToVote) {
				scheduler.scheduleUpdateTriggerWithForcedVote(mergeRequest, connector,
						EMergeRequestUpdateTriggerSchedulingReason.FORCE_VOTE);
			}
		}
		if (result.runPostBuildCompletenessTriggers) {
			ISchedulerCommunicator.getInstance().schedulePostBuildCompletenessAnalysisTriggers(indexLayer, projectId,
					SchedulingReason.of("Merge request build pipeline complete"));
		}
	}

	private boolean shouldSynchronizeBuildJobs(Provider provider) throws StorageException {
		if (configuredBuildPatternsChanged(provider)) {
			return true;
		}
		return provider.requiresBuildCompletenessBeforeVoting()
				&& lastBuildJobPollTimeExceedsInterval(provider.getRepositoryPath());
	}

	@VisibleForTesting
	protected boolean configuredBuildPatternsChanged(Provider provider) throws StorageException {
		IncludeExcludeRegexSupport configuredBuildPatterns = provider.getConfiguredBuildJobIncludeExcludePatterns();
		IncludeExcludeRegexSupport storedBuildPatterns = mergeRequestIndex
				.getConfiguredBuildPatterns(provider.getRepositoryPath());
		return !Objects.equals(configuredBuildPatterns, storedBuildPatterns);
	}

	/**
	 * Retrieves MRs from the platform API and synchronizes them with the index. Adds the MRs that need to be voted on
	 * again and whether cross-repository source branches changed to the given result.
	 */
	private void synchronizeMergeRequests(Provider provider, SynchronizationResult result)
			throws ServiceCallException, StorageException {

		List<PlatformSpecificMergeRequest> platformMergeRequests = provider.getPlatformMergeRequests();
		List<MergeRequest> mergeRequests = provider.convertToMergeRequests(platformMergeRequests);

		boolean hadCrossRepositoryMergeRequestUpdates = updateCrossRepositoryMergeRequests(mergeRequests,
				platformMergeRequests, provider, result.mergeRequestsToVote);
		updateNotOpenMergeRequests(provider, mergeRequests);

		// The start instant is stored, not the current time, so work done during this run does not
		// shift the next interval. It is written only if the sync above completed without
		// throwing.
		mergeRequestIndex.setLastMergeRequestPollTimestamp(provider.getRepositoryPath(), synchronizerStartInstant);

		result.hadCrossRepositoryMergeRequestUpdates |= hadCrossRepositoryMergeRequestUpdates;
	}

	/**
	 * Updates the indexes for cross-repository MRs. Adds the MRs that need a new vote and whose head commit is
	 * analyzed to the given list.
	 *
	 * @return whether there were any changes in the {@link CrossRepositoryMergeRequestSourceBranchesIndex}.
	 */
	private boolean updateCrossRepositoryMergeRequests(List<MergeRequest> mergeRequests,
			List<PlatformSpecificMergeRequest> platformMergeRequests, Provider provider,
			List<MergeRequest> mergeRequestsToVote) throws StorageException {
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
				if (mergeRequestIndex.reAssociateMergeRequest(mergeRequest).mergeRequestNeedsNewVote()) {
					// The cross-repository source branch is passed when present and null
					// otherwise, so the head commit is looked up in the source repository for MRs
					// coming from another repository.
					Optional<CommitDescriptor> commit = MergeRequestUtils.retrieveMergeRequestHeadCommitIfLive(
							mergeRequest, repositoryRevisionIndex, branchAnalysisStateIndex,
							provider.getCrossRepositorySourceBranch(platformMergeRequest).orElse(null));
					if (commit.isPresent()) {
						mergeRequestsToVote.add(mergeRequest);
					}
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
	 * complete or not. If completeness is detected, the given result requests the post-build-completeness triggers.
	 */
	@VisibleForTesting
	protected void synchronizeMergeRequestsAndCheckForBuildCompleteness(Provider provider,
			SynchronizationResult result) throws ServiceCallException, StorageException {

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

			if (mergeRequestIndex.reAssociateMergeRequest(updatedMergeRequest).mergeRequestNeedsNewVote()) {
				Optional<CommitDescriptor> commit = MergeRequestUtils.retrieveMergeRequestHeadCommitIfLive(
						updatedMergeRequest, repositoryRevisionIndex, branchAnalysisStateIndex,
						provider.getCrossRepositorySourceBranch(platformMergeRequest).orElse(null));
				if (commit.isPresent()) {
					result.mergeRequestsToVote.add(updatedMergeRequest);
				}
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
		mergeRequestIndex.setLastBuildJobPollTimestamp(provider.getRepositoryPath(), synchronizerStartInstant);
		result.runPostBuildCompletenessTriggers |= shouldRunPostBuildCompletenessTriggers;
	}

	@VisibleForTesting
	protected boolean lastMergeRequestPollTimeExceedsInterval(String repositoryName) throws StorageException {
		Instant lastPollTimestamp = mergeRequestIndex.getLastMergeRequestPollTimestamp(repositoryName).orElse(Instant.EPOCH);
		long mergeRequestPollingIntervalSeconds = mergeRequestPollingInterval.getSeconds();
		// Compared in whole epoch seconds, so sub-second differences never delay a poll. With a
		// stored timestamp of 1000 s and an interval of 60 s, the poll runs once the start instant
		// is at 1060 s or later, since 1060 <= 1060.
		return lastPollTimestamp.plusSeconds(mergeRequestPollingIntervalSeconds).getEpochSecond() <= synchronizerStartInstant.getEpochSecond();
	}

	@VisibleForTesting
	protected boolean lastBuildJobPollTimeExceedsInterval(String repositoryName) throws StorageException {
		Instant lastPollTimestamp = mergeRequestIndex.getLastBuildJobPollTimestamp(repositoryName).orElse(Instant.EPOCH);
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
				mr -> mr.getRepositoryPath().equalsIgnoreCase(provider.getRepositoryPath()));

		// This is the only place that persists the new patterns. Once they are stored,
		// configuredBuildPatternsChanged returns false on later runs, so the full re-check happens
		// once per change. It must run after shouldSynchronizeBuildJobs has already seen the
		// change.
		if (configuredBuildPatternsChanged(provider)) {
			mergeRequestIndex.setConfiguredBuildPatterns(provider.getRepositoryPath(),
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
										GitRepositoryManagementConnectorDescriptorBase.MERGE_REQUEST_LAST_UPDATE_PERIOD.getSeconds())
								.getEpochSecond() >= synchronizerStartInstant.getEpochSecond());
	}

	/**
	 * Creates and returns the {@link Provider}.
	 */
	protected abstract Provider createMergeRequestProvider() throws StorageException, ServiceCallException;

	/**
	 * Retrieves the account with the given identifier. Throws if not found.
	 */
	protected ExternalAccount getExternalAccount(String accountIdentifier) throws StorageException {
		// A missing account becomes a StorageException so that callers only have to handle the
		// exception types already declared.
		return externalAccountIndex.getExternalAccount(accountIdentifier)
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

		String repositoryName = this.getRepositoryPath();

		for (MergeRequest storedMergeRequest : storedMergeRequests) {
			// Stored MRs of other repositories share the index, so only those of this repository
			// are queried on the platform. The log above still counts all of them.
			if (repositoryName.equalsIgnoreCase(storedMergeRequest.getRepositoryPath())) {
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

	/** Returns the path of the repository */
	protected abstract String getRepositoryPath();

	/** Returns the {@link RepositoryChangeRetrieverBase} whose trigger is scheduled on cross-repository MR updates. */
	protected abstract Class<? extends RepositoryChangeRetrieverBase> getChangeRetrieverClass();


	/** What a synchronization run found that needs follow-up jobs. */
	@VisibleForTesting
	protected static class SynchronizationResult {

		/** The merge requests that need a new vote and whose head commit is analyzed. */
		private final List<MergeRequest> mergeRequestsToVote = new ArrayList<>();

		/** Whether any cross-repository source branch changed. */
		private boolean hadCrossRepositoryMergeRequestUpdates;

		/** Whether the build of any merge request completed. */
		private boolean runPostBuildCompletenessTriggers;
	}
}
