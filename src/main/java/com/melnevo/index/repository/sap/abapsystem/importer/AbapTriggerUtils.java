package com.melnevo.index.repository.sap.abapsystem.importer;

import org.solmerio.engine.index.IndexLayer;
import com.melnevo.core.option.OptionRegistryBase;
import com.melnevo.core.runtime.api.scheduling.ISchedulerCommunicator;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import org.solmerio.engine.index.run.scheduling.ProjectSchedulingFilter;
import org.solmerio.engine.index.run.worker.WorkerIndex;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Utility functions for the ABAP synchronization triggers, e.g. {@link AbapIncrementalSynchronizeTrigger}. */
public final class AbapTriggerUtils {

	/**
	 * This method checks if Melnevo is currently running in Maintenance project mode.
	 */
	public static boolean isInMaintenanceMode(IndexLayer indexLayer) throws StorageException {
		// get worker index/worker store layer
		WorkerIndex workerIndex = indexLayer.openGlobalIndex(WorkerIndex.class);

		// check if  SAP synchronization is permitted with the current scheduling filter
		ProjectSchedulingFilter projectSchedulingFilter = workerIndex.getSchedulingFilterAccess().get();
		// Only MAINTENANCE_ONLY counts as maintenance mode; any other scheduling mode, including
		// ones added later, yields false.
		ProjectSchedulingFilter.ESchedulingMode schedulingMode = projectSchedulingFilter.getSchedulingMode();
		return schedulingMode == ProjectSchedulingFilter.ESchedulingMode.MAINTENANCE_ONLY;
	}

	/** Schedules an SAP synchronization via a {@link JobDescriptor} and {@link ISchedulerCommunicator#scheduleExternalJob(IndexLayer, JobDescriptor)}. */
	public static void scheduleIncrementalSynchronization(IndexLayer indexLayer, String configurationId,
			String schedulingReason) throws StorageException {
		// The job runs in the maintenance project context, with this trigger class as privileged
		// trigger and the multi-option ID of the configuration as parameter.
		JobDescriptor synchronizationJob = JobDescriptor.forMaintenanceProject()
				.withPrivilegedTrigger(AbapIncrementalSynchronizeTrigger.class)
				.withSchedulingReason(schedulingReason).withParameter(
						OptionRegistryBase.buildMultiOptionId("sap.abap.system", configurationId))
				.build();

		// Scheduling goes through the global scheduler communicator, so the job only runs once the
		// scheduler picks it up; this method does not wait for it.
		ISchedulerCommunicator.getInstance().scheduleExternalJob(indexLayer, synchronizationJob);
	}

	/**
	 * Instances are never wanted, so even reflective construction fails.
	 */
	private AbapTriggerUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
