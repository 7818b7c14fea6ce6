package com.melnevo.index.merge_request.voting;

import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.core.index.CommitDescriptorIndex;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.run.progress.EAnalysisState;
import com.melnevo.core.runtime.api.progress.IProjectAnalysisStateChangeListener;
import com.melnevo.index.merge_request.EMergeRequestUpdateTriggerSchedulingReason;
import com.melnevo.index.merge_request.MergeRequest;
import com.melnevo.index.merge_request.MergeRequestIndex;
import com.melnevo.index.merge_request.MergeRequestUpdateTriggerScheduler;
import com.melnevo.index.repository.git.common.VotingConnectorUtils;

import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.MergeRequestIdentifier;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.jspecify.annotations.Nullable;

/**
 * Listens for projects transitioning into
 * {@link EAnalysisState#LIVE_ANALYSIS} and schedules an update trigger for
 * every merge request that has a postponed vote registered in its
 * {@link PostponedVotingIndex}, in order to consume the postponed votes.
 */
public class PostponedVoteSchedulingListener implements IProjectAnalysisStateChangeListener {

	private static final Logger LOGGER = LogManager.getLogger();

	@Override
	public void onProjectAnalysisStateChange(EAnalysisState previousState, EAnalysisState newState,
			@Nullable ProjectContext projectContext) {
		// Without a project context there is no project ID or index layer to work with, so the
		// state change is ignored.
		if (projectContext == null) {
			return;
		}

		// Only the transition into live analysis consumes postponed votes; every other target
		// state, including the previous state, is irrelevant here.
		if (newState != EAnalysisState.LIVE_ANALYSIS) {
			return;
		}

		InternalProjectId projectId = projectContext.projectId();
		// Storage failures are logged rather than propagated so that a broken index cannot disturb
		// the other state change listeners.
		try {
			scheduleUpdateTriggersForPostponedVotes(projectId, projectContext.indexLayer());
		} catch (StorageException e) {
			LOGGER.error("Failed to schedule postponed votes after project {} transitioned to live analysis.",
					projectId, e);
		}
	}

	/**
	 * Schedules an update trigger for all merge requests with a postponed vote.
	 */
	private static void scheduleUpdateTriggersForPostponedVotes(InternalProjectId projectId, IndexLayer indexLayer)
			throws StorageException {
		ProjectStorageSystem projectStorageSystem = indexLayer.openProjectStorageSystem(projectId);
		// Projects that never created the postponed voting index have nothing to consume, so no
		// index is opened or created for them.
		if (!projectStorageSystem.hasIndex(PostponedVotingIndex.class)) {
			return;
		}

		PostponedVotingIndex postponedVotingIndex = projectStorageSystem.openProjectIndex(PostponedVotingIndex.class,
				null);
		List<MergeRequestIdentifier> postponedVoteMergeRequestIdentifiers = postponedVotingIndex
				.getAllPostponedVoteIdentifiers();
		// Returning early on an empty list avoids opening the merge request and meta indexes and
		// building a scheduler when there is no work.
		if (postponedVoteMergeRequestIdentifiers.isEmpty()) {
			return;
		}

		MergeRequestIndex mergeRequestIndex = projectStorageSystem.openProjectIndex(MergeRequestIndex.class, null);
		MetaIndex metaIndex = projectStorageSystem.openProjectIndex(MetaIndex.class, null);
		// The connector list is read once and shared by all merge requests rather than being
		// looked up per identifier.
		List<ConnectorConfiguration> connectors = metaIndex.getValue(ProjectConfiguration.class).getConnectors();
		// One scheduler instance serves every postponed vote of this project.
		MergeRequestUpdateTriggerScheduler updateTriggerScheduler = new MergeRequestUpdateTriggerScheduler(projectId,
				CommitDescriptorIndex.open(indexLayer, projectId), indexLayer);

		for (MergeRequestIdentifier identifier : postponedVoteMergeRequestIdentifiers) {
			scheduleUpdateTriggerForPostponedVote(identifier, projectId, mergeRequestIndex, connectors,
					updateTriggerScheduler);
		}
	}

	/**
	 * Schedules an update trigger for a single postponed vote, looking up the
	 * merge request and the matching voting connector. A failure for a single
	 * merge request must not prevent consuming the postponed votes of the other
	 * merge requests, so errors are logged and swallowed.
	 */
	private static void scheduleUpdateTriggerForPostponedVote(MergeRequestIdentifier identifier,
			InternalProjectId projectId, MergeRequestIndex mergeRequestIndex, List<ConnectorConfiguration> connectors,
			MergeRequestUpdateTriggerScheduler updateTriggerScheduler) {
		// Only StorageException is caught here, so one failing merge request still lets the loop
		// in the caller continue with the rest.
		try {
			Optional<SchedulableVote> schedulableVote = resolveSchedulableVote(identifier, projectId,
					mergeRequestIndex, connectors);
			if (schedulableVote.isEmpty()) {
				return;
			}
			// The vote is forced because it was postponed earlier and would otherwise not be cast
			// on an unchanged merge request.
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
	 * Resolves the merge request and the voting connector required to schedule a
	 * {@link EMergeRequestUpdateTriggerSchedulingReason#POSTPONED_VOTE} update
	 * trigger. Returns empty (after logging) if the merge request is not indexed,
	 * if no connector with merge request integration covering the repository is
	 * configured, or if the connector is a Gerrit connector.
	 */
	private static Optional<SchedulableVote> resolveSchedulableVote(MergeRequestIdentifier identifier,
			InternalProjectId projectId, MergeRequestIndex mergeRequestIndex, List<ConnectorConfiguration> connectors)
			throws StorageException {
		// An identifier can remain in the postponed voting index after its merge request has left
		// the merge request index; such entries are skipped with a warning.
		Optional<MergeRequest> mergeRequest = mergeRequestIndex.getMergeRequest(identifier);
		if (mergeRequest.isEmpty()) {
			LOGGER.warn("Not scheduling postponed vote for unknown merge request '{}' in project {}.", identifier,
					projectId);
			return Optional.empty();
		}

		// The connector is matched by the repository path stored in the identifier, so identifiers
		// from removed or reconfigured repositories find no connector.
		Optional<ConnectorConfiguration> connector = VotingConnectorUtils.findVotingConnectorForRepository(connectors,
				identifier.repositoryPath());
		if (connector.isEmpty()) {
			LOGGER.warn("Not scheduling postponed vote for merge request '{}' in project {}, as no matching "
							+ "connector with enabled merge request integration was found.",
					identifier, projectId);
			return Optional.empty();
		}

		// A connector without a repository type is treated as non-Gerrit and is scheduled.
		if (connector.get().getRepositoryType().orElse(null) == ERepositoryConnector.GERRIT) {
			LOGGER.debug("Not scheduling postponed vote for merge request '{}' in project {}, as Gerrit connectors "
					+ "do not support update triggers.", identifier, projectId);
			return Optional.empty();
		}

		return Optional.of(new SchedulableVote(mergeRequest.get(), connector.get()));
	}

	/**
	 * The merge request and connector needed to schedule a
	 * {@link EMergeRequestUpdateTriggerSchedulingReason#POSTPONED_VOTE} update trigger.
	 */
	private record SchedulableVote(MergeRequest mergeRequest, ConnectorConfiguration connector) {
	}
}
