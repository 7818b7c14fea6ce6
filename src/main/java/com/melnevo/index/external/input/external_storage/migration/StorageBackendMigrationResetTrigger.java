/*
 * Runs as a privileged maintenance job that resets and restarts the upload migration of one
 * project. schedule serializes the project and external storage into the same JobParameter format
 * that StorageBackendMigrationTrigger uses, and queues this trigger on the maintenance project
 * unless an identical job is already queued. execute deletes the project's migration sessions and,
 * while uploads to external storage are still running, reschedules itself to wait for them to
 * stop. Once they have stopped, it removes the migration steps from the status index, restarts
 * migration mode in the global migrations index and schedules StorageBackendMigrationTrigger.
 */
package com.melnevo.index.external.input.external_storage.migration;

import com.melnevo.core.analysis.configuration.TriggerId;
import com.melnevo.core.analysis.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.index.IndexLayer;
import com.melnevo.core.runtime.api.scheduling.ISchedulerCommunicator;
import org.solmerio.engine.index.run.scheduling.SchedulingConstants;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import com.melnevo.core.runtime.impl.progress.AnalysisProgressIndexBase;
import com.melnevo.index.external.input.external_storage.IExternalStorageConfiguration;
import com.melnevo.index.external.input.external_storage.StoreAnalysisResultsInExternalStorageTrigger;
import com.melnevo.index.external.input.ExternalAnalysisImportSessionIndex;
import com.melnevo.index.external.status.ExternalAnalysisStatusIndex;
import com.melnevo.index.external.status.ExternalAnalysisStatusIndex.LockedIndexAccess;

import java.time.Duration;
import java.time.Instant;
import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.cancel.RescheduleRequestedException;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Resets the upload migration of a project: removes its migration sessions and migration steps and schedules the
 * migration anew.
 */
public class StorageBackendMigrationResetTrigger extends PrivilegedTriggerBase {

	private static final Logger LOGGER = LogManager.getLogger();
	private static final TriggerId<StorageBackendMigrationResetTrigger> TRIGGER_ID =
			TriggerId.ofPrivilegedTrigger(StorageBackendMigrationResetTrigger.class);
	/**
	 * Delay after which execute tries again while StoreAnalysisResultsInExternalStorageTrigger is
	 * still running for the project.
	 */
	private static final Duration UPLOAD_STOP_POLLING_DELAY = Duration.ofMinutes(1);

	/** Schedules the reset of the migration information. */
	public static void schedule(IndexLayer indexLayer, InternalProjectId projectId,
			IExternalStorageConfiguration externalStorage) throws StorageException {
		String parameter = new StorageBackendMigrationTrigger.JobParameter(projectId, externalStorage).serialize();
		// Duplicates are detected by comparing the serialized parameter string, so a request for
		// the same project and storage is dropped while one is queued, but a request for a
		// different storage is still scheduled.
		if (isQueued(indexLayer, parameter)) {
			LOGGER.debug("Skipped scheduling the migration reset of project {}, as it is queued already.", projectId);
			return;
		}

		ISchedulerCommunicator.getInstance().scheduleExternalJob(indexLayer,
				JobDescriptor.forMaintenanceProject()
						.withPrivilegedTrigger(StorageBackendMigrationResetTrigger.class)
						.withSchedulingReason("Upload migration reset scheduled by user service call.")
						.withParameter(parameter).build());
	}

	/**
	 * Searches the maintenance project's job queue set for a job that has this trigger's ID and a
	 * parameter string equal to the given one.
	 */
	private static boolean isQueued(IndexLayer indexLayer, String parameter) throws StorageException {
		return AnalysisProgressIndexBase.open(indexLayer, SchedulingConstants.MAINTENANCE_PROJECT_INTERNAL_ID)
				.createJobQueueSet().stream()
				.anyMatch(job -> TRIGGER_ID.equals(job.getTriggerId()) &&
						parameter.equals(job.getJob().getParameter()));
	}

	@Override
	public void execute() throws Exception {
		// requireNonNull makes a job without a parameter fail with a NullPointerException before
		// any index is touched.
		StorageBackendMigrationTrigger.JobParameter parameter =
				StorageBackendMigrationTrigger.JobParameter.deserialize(Objects.requireNonNull(
						jobDescriptor.getParameter()));
		InternalProjectId projectId = parameter.projectId();

		ProjectStorageSystem projectStorageSystem = indexLayer.openProjectStorageSystem(projectId);
		// Migration sessions are deleted before the running check, so each attempt, including a
		// rescheduled one, deletes them again.
		projectStorageSystem.openProjectIndex(ExternalAnalysisImportSessionIndex.class, null)
				.deleteMigrationSessions();
		// While this project's uploads to external storage are running, the job reschedules itself
		// one minute ahead and leaves the status steps untouched until then.
		if (StoreAnalysisResultsInExternalStorageTrigger.isRunning(projectId, indexLayer)) {
			throw new RescheduleRequestedException(
					"Waiting for the uploads of project %s to external storage to stop.".formatted(projectId),
					Instant.now().plus(UPLOAD_STOP_POLLING_DELAY));
		}
		// StorageBackendMigration skips partitions that have a migration step since their last
		// upload, so removing these steps under the status index lock is what lets the next run
		// pick those partitions up again.
		projectStorageSystem.openProjectIndex(ExternalAnalysisStatusIndex.class, null)
				.runWithLock(LockedIndexAccess::removeMigrationSteps);

		ExternalStorageMigrationsIndex migrationsIndex =
				indexLayer.openGlobalIndex(ExternalStorageMigrationsIndex.class);
		// The running migration is stopped before migration mode is enabled again with the storage
		// from the job parameter, and only then is a fresh migration job scheduled.
		migrationsIndex.stopMigration(projectId);
		migrationsIndex.enableMigrationModeForProject(projectId, parameter.externalStorage());
		StorageBackendMigrationTrigger.schedule(indexLayer, projectId, parameter.externalStorage(),
				"Upload migration scheduled after its reset.");
	}
}
