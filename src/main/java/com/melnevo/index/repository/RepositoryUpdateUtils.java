package com.melnevo.index.repository;

import com.melnevo.core.analysis.configuration.TriggerId;
import com.melnevo.core.analysis.trigger.ChangeSynchronizerAnalysisStep;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.core.ProjectIndex;
import com.melnevo.core.runtime.api.scheduling.ISchedulerCommunicator;
import com.melnevo.core.runtime.api.scheduling.SchedulingReason;
import com.melnevo.index.repository.base.RepositoryToTriggerMappingIndex;

import java.util.Set;

import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.function.ConsumerWithException;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Static helpers only; the private constructor throws so no instance can exist.
 */
public final class RepositoryUpdateUtils {

	/**
	 * Calculates which trigger to run after repository activities based on
	 * configured mappings and extracted changes.
	 *
	 * @param repository the configured repository that was updated
	 * @param indexLayer The index layer to use.
	 */
	public static <X extends Exception> void extractAndScheduleAffectedTriggers(String repository,
			IndexLayer indexLayer, ConsumerWithException<Set<InternalProjectId>, X> permissionChecker,
			SchedulingReason schedulingReason) throws StorageException, X {
		// All mappings are collected before anything is scheduled, so the permission check sees
		// the full set of affected projects first.
		SetMap<InternalProjectId, TriggerId<? extends ChangeSynchronizerAnalysisStep>> triggerIdsByProjectId = determineExternalTriggers(
				repository, indexLayer);

		// A null checker skips the check entirely. If the checker throws, no trigger is scheduled
		// for any project.
		if (permissionChecker != null) {
			permissionChecker.accept(triggerIdsByProjectId.getKeys());
		}

		// Every trigger of every affected project is scheduled separately. Duplicate trigger IDs
		// per project are already merged by the set map.
		for (InternalProjectId project : triggerIdsByProjectId.getKeys()) {
			for (TriggerId<? extends ChangeSynchronizerAnalysisStep> triggerId : triggerIdsByProjectId
					.getCollection(project)) {
				ISchedulerCommunicator.getInstance().scheduleChangeSynchronizer(indexLayer, project,
						triggerId, schedulingReason);
			}
		}
	}

	/**
	 * Calculates which trigger to run after repository activities based on configured mappings and extracted changes.
	 * Unlike {@link #extractAndScheduleAffectedTriggers(String, IndexLayer, ConsumerWithException, SchedulingReason)},
	 * this method does not check for permissions before scheduling the triggers.
	 */
	public static void extractAndScheduleAffectedTriggers(String repository,
			IndexLayer indexLayer, SchedulingReason schedulingReason) throws StorageException {
		// Passing null as the checker disables the permission check.
		extractAndScheduleAffectedTriggers(repository, indexLayer, null, schedulingReason);
	}

	private static SetMap<InternalProjectId, TriggerId<? extends ChangeSynchronizerAnalysisStep>> determineExternalTriggers(
			String repository, IndexLayer indexLayer) throws StorageException {

		SetMap<InternalProjectId, TriggerId<? extends ChangeSynchronizerAnalysisStep>> triggerIdsByProjectId = new SetMap<>();

		ProjectIndex projectIndex = indexLayer.openProjectIndex();
		for (ProjectInfo projectInfo : projectIndex.getAllProjectInfos()) {
			// Projects being deleted or reanalyzed are skipped, so repository activity never
			// schedules triggers for them.
			if (projectInfo.isDeletingOrReanalyzing()) {
				continue;
			}

			for (TriggerId<? extends ChangeSynchronizerAnalysisStep> triggerId : getTriggerIdsForProject(
					projectInfo, repository, indexLayer)) {
				triggerIdsByProjectId.add(projectInfo.getInternalId(), triggerId);
			}
		}

		return triggerIdsByProjectId;
	}

	/**
	 * Returns all {@link TriggerId IDs of Triggers} which should run when there
	 * are new commits in the repository of the given project.
	 */
	public static Set<TriggerId<? extends ChangeSynchronizerAnalysisStep>> getTriggerIdsForProject(
			ProjectInfo project, String repository, IndexLayer indexLayer)
			throws StorageException {
		RepositoryToTriggerMappingIndex mappingIndex = indexLayer.openNonHistorizedProjectIndex(
				RepositoryToTriggerMappingIndex.class, project);
		// The mapping is looked up by the repository string exactly as given, so the caller must
		// pass the same form that the mapping stores.
		return mappingIndex.getTriggerIdsForURL(repository);
	}

	private RepositoryUpdateUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
