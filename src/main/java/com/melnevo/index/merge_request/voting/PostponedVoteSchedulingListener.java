package com.melnevo.index.merge_request.voting;

import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.core.index.CommitDescriptorIndex;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.run.progress.EAnalysisState;
import com.melnevo.core.runtime.api.progress.IBranchAnalysisStateChangeListener;
import com.melnevo.index.merge_request.EMergeRequestUpdateTriggerSchedulingReason;
import com.melnevo.index.merge_request.MergeRequest;
import com.melnevo.index.merge_request.MergeRequestIdentifier;
import com.melnevo.index.merge_request.MergeRequestIndex;
import com.melnevo.index.merge_request.MergeRequestUpdateTriggerScheduler;
import com.melnevo.index.repository.git.common.VotingConnectorUtils;

import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.jspecify.annotations.Nullable;

/**
 * When a branch arrives at {@link EAnalysisState#LIVE_ANALYSIS}, this listener schedules, for every postponed
 * vote in the {@link PostponedVotingIndex} whose source branch was analyzed, an update trigger that consumes
 * the postponed vote.
 */
public class PostponedVoteSchedulingListener implements IBranchAnalysisStateChangeListener {

	private static final Logger LOGGER = LogManager.getLogger();

	@Override
	public void onBranchAnalysisStateChange(String branchName, @Nullable EAnalysisState previousState,
			EAnalysisState newState, @Nullable ProjectContext projectContext) {
		if (projectContext == null) {
			// Without a project context we cannot access the project-scoped indices.
			return;
		}

		// Only the transition into live analysis counts, so repeated LIVE_ANALYSIS notifications
		// for a branch that is already live do not schedule the same postponed votes again.
		if (newState == EAnalysisState.LIVE_ANALYSIS && previousState != EAnalysisState.LIVE_ANALYSIS) {
			InternalProjectId projectId = projectContext.projectId();
			// A storage failure is logged rather than rethrown, so one project's index problem
			// does not reach the caller of the state-change listener.
			try {
				scheduleUpdateTriggersForPostponedVotesOnBranch(branchName, projectId, projectContext.indexLayer());
			} catch (StorageException e) {
				LOGGER.error("Failed to schedule postponed votes after branch '{}' of project {} transitioned to live "
						+ "analysis.", branchName, projectId, e);
			}
		}
	}

	private static void scheduleUpdateTriggersForPostponedVotesOnBranch(String branchName,
			InternalProjectId projectId, IndexLayer indexLayer) throws StorageException {
		ProjectStorageSystem projectStorageSystem = indexLayer.openProjectStorageSystem(projectId);
		// Checking for the index first means projects that never postponed a vote do not get an
		// empty index created just by being read.
		if (!projectStorageSystem.hasIndex(PostponedVotingIndex.class)) {
			// No vote has been postponed for this project yet.
			return;
		}

		PostponedVotingIndex postponedVotingIndex = projectStorageSystem.openProjectIndex(PostponedVotingIndex.class, null);
		List<MergeRequestIdentifier> postponedVoteMergeRequestIdentifiers = postponedVotingIndex.getAllPostponedVoteIdentifiers();
		// Returning early skips opening the merge request index, the meta index and the commit
		// descriptor index when nothing is postponed.
		if (postponedVoteMergeRequestIdentifiers.isEmpty()) {
			return;
		}

		MergeRequestIndex mergeRequestIndex = projectStorageSystem.openProjectIndex(MergeRequestIndex.class, null);
		MetaIndex metaIndex = projectStorageSystem.openProjectIndex(MetaIndex.class, null);
		ProjectConfiguration projectConfiguration = metaIndex.getValue(ProjectConfiguration.class);
		List<ConnectorConfiguration> connectors = projectConfiguration.getConnectors();

		// One scheduler is built per state change and shared by every postponed vote handled in
		// this pass.
		MergeRequestUpdateTriggerScheduler updateTriggerScheduler = new MergeRequestUpdateTriggerScheduler(projectId,
				CommitDescriptorIndex.open(indexLayer, projectId), indexLayer);

		// Each identifier is handled on its own, and its storage errors are caught per vote, so
		// one failing merge request does not stop scheduling for the rest.
		for (MergeRequestIdentifier identifier : postponedVoteMergeRequestIdentifiers) {
			scheduleUpdateTriggerForPostponedVote(identifier, branchName, projectId, mergeRequestIndex, connectors,
					updateTriggerScheduler);
		}
	}

	private static void scheduleUpdateTriggerForPostponedVote(MergeRequestIdentifier identifier, String branchName,
			InternalProjectId projectId, MergeRequestIndex mergeRequestIndex,
			List<ConnectorConfiguration> connectors, MergeRequestUpdateTriggerScheduler updateTriggerScheduler) {
		try {
			Optional<SchedulableVote> schedulableVote = resolveSchedulableVote(identifier, branchName, projectId,
					mergeRequestIndex, connectors);
			if (schedulableVote.isEmpty()) {
				return;
			}

			// This only schedules the trigger; removing the entry from the postponed voting index
			// is left to whatever consumes the forced vote.
			updateTriggerScheduler.scheduleUpdateTriggerWithForcedVote(schedulableVote.get().mergeRequest(),
					schedulableVote.get().connector(), EMergeRequestUpdateTriggerSchedulingReason.POSTPONED_VOTE);

			LOGGER.info("Scheduled update trigger to consume the postponed vote for merge request '{}' in project {}.",
					identifier, projectId);
		} catch (StorageException e) {
			LOGGER.error("Failed to schedule the postponed vote for merge request '{}' in project {}.", identifier,
					projectId, e);
		}
	}

	/**
	 * Resolves whether the postponed vote for the given merge request can (and should) be consumed,
	 * and returns the merge request and its voting connector if so. Returns empty, if the merge
	 * request does not belong to the finished branch or the voting flow cannot be triggered for it.
	 */
	private static Optional<SchedulableVote> resolveSchedulableVote(MergeRequestIdentifier identifier,
			String branchName, InternalProjectId projectId, MergeRequestIndex mergeRequestIndex,
			List<ConnectorConfiguration> connectors) throws StorageException {
		Optional<MergeRequest> mergeRequest = mergeRequestIndex.getMergeRequest(identifier);
		if (mergeRequest.isEmpty()) {
			// The postponed vote was registered for a merge request we do not find. Without the merge
			// request we cannot propagate the forced vote.
			LOGGER.warn("Not scheduling postponed vote for unknown merge request '{}' in project {}.", identifier,
					projectId);
			return Optional.empty();
		}

		// Votes for merge requests from other source branches stay in the index untouched and are
		// picked up when their own source branch goes live.
		if (!mergeRequest.get().sourceBranch.equals(branchName)) {
			// This postponed vote belongs to a merge request whose source branch was not re-analyzed
			// by this live analysis. We do not act on it here but on the live analysis of its source
			// branch.
			return Optional.empty();
		}

		Optional<ConnectorConfiguration> connector = VotingConnectorUtils
				.findVotingConnectorForRepository(connectors, identifier.repositoryPath());
		if (connector.isEmpty()) {
			// Absence of a voting connector is a configuration issue, hence a warning.
			LOGGER.warn("Not scheduling postponed vote for merge request '{}' in project {}, as no matching "
					+ "connector with enabled merge request integration was found.", identifier, projectId);
			return Optional.empty();
		}

		// A connector without a repository type maps to null here and is not treated as Gerrit.
		if (connector.get().getRepositoryType().orElse(null) == ERepositoryConnector.GERRIT) {
			// Gerrit connectors do not support update triggers.
			LOGGER.debug("Not scheduling postponed vote for merge request '{}' in project {}, as Gerrit connectors do "
					+ "not support update triggers.", identifier, projectId);
			return Optional.empty();
		}

		return Optional.of(new SchedulableVote(mergeRequest.get(), connector.get()));
	}

	/**
	 * Carries the merge request together with the voting connector found for its repository, both
	 * of which the scheduler needs.
	 */
	private record SchedulableVote(MergeRequest mergeRequest, ConnectorConfiguration connector) {
	}
}
