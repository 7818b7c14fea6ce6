package com.melnevo.index.external.input.external_storage.migration;

import com.melnevo.core.analysis.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.index.IndexLayer;
import com.melnevo.core.runtime.api.scheduling.ISchedulerCommunicator;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import org.solmerio.engine.index.run.shutdown.ShutdownLock;
import org.solmerio.engine.index.run.shutdown.ShutdownManager;
import com.melnevo.index.external.ExternalAnalysisUploadIndex;
import com.melnevo.index.external.input.external_storage.IExternalStorageConfiguration;
import com.melnevo.index.external.input.external_storage.StoreAnalysisResultsInExternalStorageTrigger;
import com.melnevo.index.external.input.upload_sessions.ExternalAnalysisImportSessionManager;
import com.melnevo.index.external.status.ExternalAnalysisStatusIndex;
import com.melnevo.index.repository.RepositoryRevisionIndex;

import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.function.SupplierWithException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Migrates the external analysis data of a project to another storage backend.
 * <p>
 * Each project with data to migrate has its own job. When it is taken into execution, this trigger is run, which
 * delegates to {@link StorageBackendMigration}. If the project no longer migrates to the job's target storage, the
 * migration is skipped.
 */
public class StorageBackendMigrationTrigger extends PrivilegedTriggerBase {

	/** This reason is used everywhere when scheduling the migration of the external analysis data. */
	public static final String MIGRATION_SCHEDULING_REASON = "External analysis data is being migrated.";
	private static final Logger LOGGER = LogManager.getLogger();
	/**
	 * One lock shared by all migration jobs, obtained once when the class loads.
	 */
	private static final ShutdownLock SHUTDOWN_LOCK = ShutdownManager.getInstance().obtainShutdownLock();

	/** Schedules a job to migrate data of the given project to the {@code target} external storage backend. */
	public static void schedule(IndexLayer indexLayer, InternalProjectId projectId,
								IExternalStorageConfiguration target, String schedulingReason) throws StorageException {
		ISchedulerCommunicator.getInstance().scheduleExternalJob(indexLayer,
				JobDescriptor.forMaintenanceProject()
						.withPrivilegedTrigger(StorageBackendMigrationTrigger.class)
						.withSchedulingReason(schedulingReason)
						.withParameter(new JobParameter(projectId, target).serialize())
						.build());
	}

	@Override
	public void execute() throws Exception {
		// The parameter is always set by schedule, so a missing one means the job was not created
		// through it; deserialization fails on anything but the three-line format.
		JobParameter parameter = JobParameter.deserialize(Objects.requireNonNull(jobDescriptor.getParameter()));
		InternalProjectId projectId = parameter.projectId();
		IExternalStorageConfiguration externalStorage = parameter.externalStorage();
		// Kept as a supplier rather than a value so the migration can re-check the target while it
		// runs and stop if the project's target changes mid-way.
		SupplierWithException<Boolean, StorageException> migratesToTarget =
				() -> indexLayer.openGlobalIndex(ExternalStorageMigrationsIndex.class)
						.getMigrationTarget(projectId)
						.filter(externalStorage::equals)
						.isPresent();
		// A project can be rescheduled to another target after this job was queued; only the job
		// matching the current target does any work.
		if (!migratesToTarget.get()) {
			LOGGER.info("Skipping migration of project {}, as it no longer migrates to {}.", projectId, externalStorage);
			return;
		}

		ProjectStorageSystem projectStorageSystem = indexLayer.openProjectStorageSystem(projectId);
		new StorageBackendMigration(
				externalStorage,
				projectStorageSystem.openProjectIndex(ExternalAnalysisStatusIndex.class, null),
				projectStorageSystem.openProjectIndex(ExternalAnalysisUploadIndex.class, null),
				projectStorageSystem.openProjectIndex(RepositoryRevisionIndex.class, null),
				ExternalAnalysisImportSessionManager.createMigrationSessionManager(indexLayer, projectId),
				() -> StoreAnalysisResultsInExternalStorageTrigger.schedule(projectId, indexLayer,
						MIGRATION_SCHEDULING_REASON),
				migratesToTarget,
				SHUTDOWN_LOCK
		).migrate();
	}

	/**
	 * Parameters of this trigger. Contains the project to migrate and its target
	 * {@link IExternalStorageConfiguration}.
	 * <p>
	 * It is serialized to the following format:
	 *
	 * <pre>
	 *
	 * &lt;project-id&gt;
	 * &lt;storage-configuration-class-name&gt;
	 * &lt;storage-configuration-serialized-to-json&gt;
	 * </pre>
	 */
	/* package */ record JobParameter(
			InternalProjectId projectId,
			IExternalStorageConfiguration externalStorage
	) {

		/**
		 * Lines are joined with newlines, so deserialize only works if the project id, class name
		 * and JSON contain no line breaks themselves.
		 */
		public String serialize() {
			return String.join(
					"\n",
					projectId.toString(),
					externalStorage.getClass().getName(),
					JsonUtils.serializeToJSON(externalStorage)
			);
		}

		public static JobParameter deserialize(String serialized)
				throws ClassNotFoundException, JsonSerializationException {
			String[] values = StringUtils.splitLines(serialized);
			// Exactly three lines are required; a JSON value that spans several lines would make
			// this throw.
			if (values.length != 3) {
				throw new IllegalArgumentException(
						"Invalid job parameter '%s': Got %s values but expected 3.".formatted(serialized, values.length)
				);
			}

			// The class named in the second line must be loadable and implement
			// IExternalStorageConfiguration, otherwise a ClassNotFoundException or
			// ClassCastException is thrown.
			return new JobParameter(
					new InternalProjectId(values[0]),
					(IExternalStorageConfiguration) JsonUtils
							.deserializeFromJson(values[2], Class.forName(values[1]))
			);
		}

	}

}
