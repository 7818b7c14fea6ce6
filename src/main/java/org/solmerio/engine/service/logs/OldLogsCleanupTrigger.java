/*
 * Runs as a periodic maintenance job on the cron expression "0 * * * *", which in standard
 * five-field cron means minute zero of every hour. execute first trims five global log indexes to
 * maxLogsToRetain, then prunes the global worker log digest against the trimmed worker log. It
 * does the same for every project in ProjectIndex, then drops user-activity entries older than two
 * years. Last, it removes SAP version data for connections that are no longer among the server's
 * "sap.abap.system" options. The steps run in sequence, so a StorageException stops all the steps
 * after it.
 */
package org.solmerio.engine.service.logs;

import com.melnevo.core.user.ProjectUserActivityIndex;
import com.melnevo.index.repository.sap.abapsystem.importer.SapVersionIndex;
import com.melnevo.index.service_log.CriticalEventLogIndex;
import com.melnevo.index.service_log.ServiceLogIndex;
import com.melnevo.service.framework.logging.LogServiceUtils;

import java.time.Period;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.core.CriticalEventWorkerLogIndex;
import com.melnevo.core.log.interaction.GlobalInteractionLogIndex;
import org.solmerio.engine.index.core.GlobalWorkerLogDigestIndex;
import org.solmerio.engine.index.core.LogIndexBase;
import org.solmerio.engine.index.core.ProjectCriticalEventWorkerLogIndex;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.core.ProjectWorkerLogDigestIndex;
import org.solmerio.engine.index.core.ProjectWorkerLogIndex;
import org.solmerio.engine.index.core.WorkerLogDigestIndexBase;
import org.solmerio.engine.index.core.WorkerLogIndex;
import org.solmerio.engine.index.core.trigger.MaintenanceTriggerBase;
import com.melnevo.core.option.OptionRegistryBase;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.option.server.ServerOptionRegistry;
import com.melnevo.core.analysis.PeriodicMaintenanceJob;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Maintenance trigger that cleans up old log entries.
 */
@PeriodicMaintenanceJob(cronExpression = "0 * * * *")
public class OldLogsCleanupTrigger extends MaintenanceTriggerBase {

	/**
	 * The number of log entries to keep for each severity.
	 */
	private static final int MAX_LOG_ENTRIES_PER_SEVERITY = 10000;

	/**
	 * The limit handed to every index's purge call; it is set once in the constructor and never
	 * changes afterwards.
	 */
	private final int maxLogsToRetain;

	/** Ctor. */
	public OldLogsCleanupTrigger() {
		// The public constructor always uses the 10000 default, while the private one takes any
		// value.
		this(MAX_LOG_ENTRIES_PER_SEVERITY);
	}

	/** Ctor */
	private OldLogsCleanupTrigger(int maxLogsToRetain) {
		// The value is stored without any range check.
		this.maxLogsToRetain = maxLogsToRetain;
	}

	/** The maximum age of entries in the user-activity index. */
	private static final Period USER_ACTIVITY_PURGE_THRESHOLD = Period.ofYears(2);

	/** {@inheritDoc} */
	@Override
	public void execute() throws StorageException {
		// The global storage system is opened once and used for every global index below.
		GlobalStorageSystem globalPartition = indexLayer.openGlobalStorageSystem();

		List<LogIndexBase<?, ?>> globalLogIndexes = new ArrayList<>();
		// Kept in its own variable because the digest purge further down needs this same index
		// after it has been purged.
		WorkerLogIndex globalWorkerLogIndex = globalPartition.openGlobalIndex(WorkerLogIndex.class);

		globalLogIndexes.add(globalPartition.openGlobalIndex(ServiceLogIndex.class));
		globalLogIndexes.add(globalPartition.openGlobalIndex(CriticalEventLogIndex.class));
		globalLogIndexes.add(globalWorkerLogIndex);
		globalLogIndexes.add(globalPartition.openGlobalIndex(CriticalEventWorkerLogIndex.class));
		globalLogIndexes.add(globalPartition.openGlobalIndex(GlobalInteractionLogIndex.class));
		// All five global indexes are purged with the same limit before the digest is touched.
		purgeIndexes(globalLogIndexes);

		WorkerLogDigestIndexBase workerLogDigestIndex = globalPartition.openGlobalIndex(GlobalWorkerLogDigestIndex.class);
		// This runs after purgeIndexes, so the digest is pruned against the worker log as it
		// stands after the purge.
		workerLogDigestIndex.purgeRemovedEntries(globalWorkerLogIndex);

		// Project indexes are handled only after all global work is done.
		purgeProjectLogIndexes();

		ProjectUserActivityIndex projectUserActivityIndex = globalPartition
				.openGlobalIndex(ProjectUserActivityIndex.class);
		// Period.ofYears(2) is subtracted from the current UTC time, so the cutoff is the same
		// calendar day and time two years earlier, taken as an Instant.
		projectUserActivityIndex
				.purgeEntriesOlderThan(ZonedDateTime.now(ZoneOffset.UTC).minus(USER_ACTIVITY_PURGE_THRESHOLD).toInstant());

		SapVersionIndex sapVersionIndex = globalPartition.openGlobalIndex(SapVersionIndex.class);
		// The set passed here is built from the current server options on every run, so removing
		// an SAP option leads to cleanup at the next hourly run.
		sapVersionIndex.removeDeletedSapConnections(getExistingSapConnectionIds());
	}

	/**
	 * Goes through every project in ProjectIndex and, for each one, repeats the global sequence:
	 * purge the log indexes, then prune the worker log digest against the purged worker log.
	 */
	private void purgeProjectLogIndexes() throws StorageException {
		ProjectIndex projectIndex = indexLayer.openGlobalIndex(ProjectIndex.class);
		Collection<ProjectInfo> projects = projectIndex.getAllProjectInfos();
		for (ProjectInfo project : projects) {
			InternalProjectId projectId = project.getInternalId();

			List<LogIndexBase<?, ?>> projectIndexes = new ArrayList<>();
			// Held in a variable for the digest purge below, in the same way as the global worker
			// log index.
			ProjectWorkerLogIndex projectWorkerLogIndex = indexLayer.openNonHistorizedProjectIndex(ProjectWorkerLogIndex.class,
					project);

			// The service, critical-event and interaction indexes are opened through
			// LogServiceUtils with the internal project id, while the worker-related indexes are
			// opened directly from the index layer with the ProjectInfo.
			projectIndexes.add(LogServiceUtils.getProjectServiceLogIndex(indexLayer, projectId));
			projectIndexes.add(LogServiceUtils.getProjectCriticalEventLogIndex(indexLayer, projectId));
			projectIndexes.add(LogServiceUtils.getProjectInteractionLogIndex(indexLayer, projectId));
			projectIndexes.add(projectWorkerLogIndex);
			projectIndexes.add(
					indexLayer.openNonHistorizedProjectIndex(ProjectCriticalEventWorkerLogIndex.class, project));
			purgeIndexes(projectIndexes);

			ProjectWorkerLogDigestIndex projectLogDigestIndex = indexLayer
					.openNonHistorizedProjectIndex(ProjectWorkerLogDigestIndex.class, project);
			// Like the global digest, this runs only after purgeIndexes has trimmed the project's
			// worker log.
			projectLogDigestIndex.purgeRemovedEntries(projectWorkerLogIndex);
		}
	}

	/**
	 * Reads every "sap.abap.system" multi-option from the server option index and keeps the second
	 * part of each key as split by extractOptionNameAndSelector; because the result is a set, keys
	 * with the same second part collapse into one id.
	 */
	private Set<String> getExistingSapConnectionIds() throws StorageException {
		ServerOptionIndex serverOptionIndex = indexLayer.openGlobalStorageSystem()
				.openGlobalIndex(ServerOptionIndex.class);
		Set<String> sapOptions = ServerOptionRegistry
				.getServerMultiOptionAll("sap.abap.system", serverOptionIndex).keySet();
		return CollectionUtils.mapToSet(sapOptions,
				name -> OptionRegistryBase.extractOptionNameAndSelector(name).getSecond());
	}

	/** Purges the given indexes. */
	private void purgeIndexes(List<LogIndexBase<?, ?>> logIndexes) throws StorageException {
		for (LogIndexBase<?, ?> index : logIndexes) {
			// Every index gets the same limit, and how an index applies it is left to its own
			// purge implementation.
			index.purge(maxLogsToRetain);
		}
	}

}
