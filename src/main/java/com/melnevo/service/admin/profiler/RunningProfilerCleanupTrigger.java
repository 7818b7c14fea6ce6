/*
 * Runs at minute zero of every hour and drops running-profiler entries and their logs once a
 * profiler's last heartbeat is over an hour old. The execute method only opens the two global
 * indexes. The work happens in the static removeShutDownProfilers method, so tests can pass in
 * their own indexes.
 */
package com.melnevo.service.admin.profiler;

import com.melnevo.index.admin.profiler.RunningProfilerInfo;
import com.google.common.annotations.VisibleForTesting;
import com.melnevo.core.analysis.PeriodicMaintenanceJob;
import com.melnevo.core.analysis.trigger.MaintenanceTriggerBase;
import com.melnevo.core.log.profiler.GlobalProfilerLogIndex;

import java.util.List;
import java.util.UUID;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.date.DurationUtils;

/**
 * Job that cleans up server side data about finished profilers.
 */
@PeriodicMaintenanceJob(cronExpression = "0 * * * *")
public class RunningProfilerCleanupTrigger extends MaintenanceTriggerBase {

	/** {@inheritDoc} */
	@Override
	public void execute() throws Exception {
		RunningProfilersIndex runningProfilersIndex = indexLayer.openGlobalIndex(RunningProfilersIndex.class);
		GlobalProfilerLogIndex profilerLogIndex = indexLayer.openGlobalIndex(GlobalProfilerLogIndex.class);

		removeShutDownProfilers(runningProfilersIndex, profilerLogIndex);
	}

	/** Removes the profiler infos and logs of profilers whose last heartbeat is more than one hour old. */
	@VisibleForTesting
	static void removeShutDownProfilers(RunningProfilersIndex runningProfilersIndex,
			GlobalProfilerLogIndex profilerLogIndex) throws StorageException {

		// Only heartbeat age decides, and the hasShutDown flag is not read. A heartbeat 90 minutes
		// old is selected, while one 30 minutes old is kept until a later run.
		List<UUID> shutdownProfilerIds = runningProfilersIndex.getAllRunningProfilers().stream()
				.filter(profiler -> DurationUtils.elapsed(DurationUtils.ONE_HOUR, profiler.lastHeartbeatTimestamp()))
				.map(RunningProfilerInfo::id)
				.toList();
		runningProfilersIndex.removeProfilerInfos(shutdownProfilerIds);
		// The log purge uses the same ID list that was just removed from the index, so a
		// profiler's info and its logs go away together. An empty list leaves both untouched.
		profilerLogIndex.purgeOldLogs(List.of(), shutdownProfilerIds);
	}

}
