/*
 * Runs at minute 0 of every hour as periodic maintenance, trimming stored logs and removing stale
 * bookkeeping entries. execute first purges the global log indexes to the retention count, then
 * cleans the global worker-log digest against the purged worker log. It then does the same for
 * each project's indexes, removes user activity older than two years, drops SAP version and status
 * entries for connections that are no longer configured, and finally discards outdated profiler
 * runs along with their logs. Each digest is cleaned only after its worker log has been purged,
 * because the cleanup takes the purged worker log as its reference.
 */
package com.melnevo.service.logs;

import com.melnevo.core.analysis.PeriodicMaintenanceJob;
import com.melnevo.core.analysis.trigger.MaintenanceTriggerBase;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.core.LogIndexBase;
import com.melnevo.core.log.ai.GlobalAiLogIndex;
import com.melnevo.core.log.interaction.GlobalInteractionLogIndex;
import com.melnevo.core.log.profiler.GlobalProfilerLogIndex;
import com.melnevo.index.service_log.CriticalEventLogIndex;
import com.melnevo.index.service_log.ServiceLogIndex;
import org.solmerio.engine.index.core.CriticalEventWorkerLogIndex;
import org.solmerio.engine.index.core.GlobalWorkerLogDigestIndex;
import org.solmerio.engine.index.core.WorkerLogIndex;
import org.solmerio.engine.index.core.ProjectCriticalEventWorkerLogIndex;
import org.solmerio.engine.index.core.ProjectWorkerLogDigestIndex;
import org.solmerio.engine.index.core.ProjectWorkerLogIndex;
import org.solmerio.engine.index.core.WorkerLogDigestIndexBase;
import com.melnevo.core.option.OptionRegistryBase;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.option.server.ServerOptionRegistry;
import com.melnevo.core.user.ProjectUserActivityIndex;
import com.melnevo.service.admin.profiler.RunningProfilersIndex;
import com.melnevo.index.repository.sap.abapsystem.importer.SapConnectionStatusIndex;
import com.melnevo.index.repository.sap.abapsystem.importer.SapVersionIndex;
import com.melnevo.service.framework.logging.LogServiceUtils;

import java.time.Period;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Job cleaning up old log messages according to their severity and date.
 */
@PeriodicMaintenanceJob(cronExpression = "0 * * * *")
public class OldLogsCleanupTrigger extends MaintenanceTriggerBase {

	/**
	 * Default retention count of 10,000, passed as-is to each log index's purge call.
	 */
	private static final int MAX_LOG_ENTRIES_PER_SEVERITY = 10_000;

	/**
	 * Retention count applied to every global and project log index on each run.
	 */
	private final int maxLogsToRetain;

	/**
	 * Creates a trigger that retains the default number of log entries.
	 */
	public OldLogsCleanupTrigger() {
		this(MAX_LOG_ENTRIES_PER_SEVERITY);
	}

	/**
	 * Creates a trigger with a custom number of log entries to keep.
	 */
	private OldLogsCleanupTrigger(int maxLogsToRetain) {
		this.maxLogsToRetain = maxLogsToRetain;
	}

	/** Age after which user activity entries are purged. */
	private static final Period USER_ACTIVITY_PURGE_THRESHOLD = Period.ofYears(2);

	@Override
	public void execute() throws StorageException {
		GlobalStorageSystem globalPartition = indexLayer.openGlobalStorageSystem();

		List<LogIndexBase<?, ?>> globalLogIndexes = new ArrayList<>();
		// Kept in its own variable because this index is both purged with the others and then
		// passed to the digest cleanup.
		WorkerLogIndex globalWorkerLogIndex = globalPartition.openGlobalIndex(WorkerLogIndex.class);
		globalLogIndexes.add(globalPartition.openGlobalIndex(ServiceLogIndex.class));
		globalLogIndexes.add(globalPartition.openGlobalIndex(CriticalEventLogIndex.class));
		globalLogIndexes.add(globalWorkerLogIndex);
		globalLogIndexes.add(globalPartition.openGlobalIndex(CriticalEventWorkerLogIndex.class));
		globalLogIndexes.add(globalPartition.openGlobalIndex(GlobalInteractionLogIndex.class));
		globalLogIndexes.add(globalPartition.openGlobalIndex(GlobalAiLogIndex.class));
		purgeIndexes(globalLogIndexes);
		WorkerLogDigestIndexBase workerLogDigestIndex = globalPartition.openGlobalIndex(GlobalWorkerLogDigestIndex.class);
		// Must come after purgeIndexes, so that the digest drops entries whose worker-log records
		// that purge has just removed.
		workerLogDigestIndex.purgeRemovedEntries(globalWorkerLogIndex);

		purgeProjectLogIndexes();

		// user activity entries older than the threshold are removed
		ProjectUserActivityIndex projectUserActivityIndex = globalPartition.openGlobalIndex(ProjectUserActivityIndex.class);
		// Cutoff = current UTC time minus two years; the whole computation is evaluated once per
		// run.
		projectUserActivityIndex.purgeEntriesOlderThan(
				ZonedDateTime.now(ZoneOffset.UTC).minus(USER_ACTIVITY_PURGE_THRESHOLD).toInstant());

		// Computed once and shared by both SAP indexes, so both are cleaned against the same set
		// of connection ids.
		Set<String> existingSapConnectionIds = getExistingSapConnectionIds();
		globalPartition.openGlobalIndex(SapVersionIndex.class).removeDeletedSapConnections(existingSapConnectionIds);
		globalPartition.openGlobalIndex(SapConnectionStatusIndex.class)
				.removeDeletedSapConnections(existingSapConnectionIds);

		cleanupProfilerRunsAndTheirLogs(globalPartition);
	}

	/**
	 * Discards outdated profiler runs from the RunningProfilersIndex and purges their profiler logs. The logs of some
	 * runs are only pruned (oldest entries), the logs of others are purged completely.
	 */
	private static void cleanupProfilerRunsAndTheirLogs(GlobalStorageSystem globalPartition) throws StorageException {
		GlobalProfilerLogIndex profilerLogIndex = globalPartition.openGlobalIndex(GlobalProfilerLogIndex.class);
		RunningProfilersIndex runningProfilersIndex = globalPartition.openGlobalIndex(RunningProfilersIndex.class);

		// Outdated runs are sorted into two groups: runs whose logs are only trimmed of their
		// oldest entries, and runs whose logs are removed entirely.
		RunningProfilersIndex.ProfilerLogCleanupLevels profilerRunsToClean = runningProfilersIndex
				.discardOutdatedProfilerRuns();

		// Both groups go to a single purge call on the profiler log index.
		profilerLogIndex.purgeOldLogs(profilerRunsToClean.pruneOldestEntriesFor(), profilerRunsToClean.purgeCompletelyFor());
	}

	private void purgeProjectLogIndexes() throws StorageException {
		ProjectIndex projectIndex = indexLayer.openGlobalIndex(ProjectIndex.class);

		// Each project is handled in turn with the same steps used for the global indexes. A
		// StorageException stops the loop, and later projects are not purged in that run.
		for (ProjectInfo project : projectIndex.getAllProjectInfos()) {
			InternalProjectId projectId = project.getInternalId();

			List<LogIndexBase<?, ?>> projectIndexes = new ArrayList<>();
			ProjectWorkerLogIndex projectWorkerLogIndex = indexLayer
					.openNonHistorizedProjectIndex(ProjectWorkerLogIndex.class, project);
			projectIndexes.add(LogServiceUtils.getProjectServiceLogIndex(indexLayer, projectId));
			projectIndexes.add(LogServiceUtils.getProjectCriticalEventLogIndex(indexLayer, projectId));
			projectIndexes.add(LogServiceUtils.getProjectInteractionLogIndex(indexLayer, projectId));
			projectIndexes.add(LogServiceUtils.getProjectAiLogIndex(indexLayer, projectId));
			projectIndexes.add(projectWorkerLogIndex);
			projectIndexes.add(
					indexLayer.openNonHistorizedProjectIndex(ProjectCriticalEventWorkerLogIndex.class, project));
			purgeIndexes(projectIndexes);
			ProjectWorkerLogDigestIndex projectLogDigestIndex = indexLayer
					.openNonHistorizedProjectIndex(ProjectWorkerLogDigestIndex.class, project);
			// Cleaned against the project's own worker log index, after that index has been purged
			// above.
			projectLogDigestIndex.purgeRemovedEntries(projectWorkerLogIndex);
		}
	}

	private Set<String> getExistingSapConnectionIds() throws StorageException {
		ServerOptionIndex serverOptionIndex = indexLayer.openGlobalStorageSystem()
				.openGlobalIndex(ServerOptionIndex.class);
		// Takes all multi-option names stored under "sap.abap.system"; only the keys of the
		// returned map are used.
		Set<String> sapOptions = ServerOptionRegistry.getServerMultiOptionAll(
				"sap.abap.system", serverOptionIndex).keySet();
		// Keeps the second element that extractOptionNameAndSelector returns for each option name;
		// this is the connection id compared by the SAP index cleanup.
		return CollectionUtils.mapToSet(sapOptions,
				name -> OptionRegistryBase.extractOptionNameAndSelector(name).getSecond());
	}

	private void purgeIndexes(List<LogIndexBase<?, ?>> logIndexes) throws StorageException {
		// Purges the indexes one by one in list order, each with the same retention count. An
		// exception stops the remaining indexes in the list.
		for (LogIndexBase<?, ?> index : logIndexes) {
			index.purge(maxLogsToRetain);
		}
	}
}
