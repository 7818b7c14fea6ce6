/*
 * REST endpoints that start moving a project's internally stored uploads to a named external
 * storage backend, and that report how far that move has got. To trigger a migration, the code
 * first checks both required permissions for every target project, then looks up the backend. It
 * then records the project as migrating in a global migrations index and schedules a privileged
 * maintenance job, but only when that record is new. Progress is read from the project's external
 * analysis status index, counting migration-related statuses that have reached STORED. Permissions
 * are enforced in code rather than by annotation, hence the RequiresNoPermission markers.
 */
package com.melnevo.service.external.input.external_storage.migration;

import org.solmerio.engine.index.IndexLayer;
import com.melnevo.core.permissions.ServicePermissions;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.core.runtime.api.scheduling.ISchedulerCommunicator;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import com.melnevo.index.external.input.external_storage.ExternalStorageBackend;
import com.melnevo.index.external.input.external_storage.ExternalStorageBackendIndex;
import com.melnevo.index.external.input.external_storage.ExternalStorageLookup;
import com.melnevo.index.external.input.external_storage.migration.ExternalStorageMigrationsIndex;
import com.melnevo.index.external.input.external_storage.migration.StorageBackendMigrationTrigger;
import com.melnevo.index.external.status.EExternalAnalysisProcessingStatus;
import com.melnevo.index.external.status.ExternalAnalysisProcessingStepInfo;
import com.melnevo.index.external.status.ExternalAnalysisStatusIndex;
import com.melnevo.index.external.status.ExternalAnalysisStatusInfo;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresNoPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.stream.IStreamWithException;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.jspecify.annotations.NullMarked;

@NullMarked
@Path("api/external-storage/migrate-uploads/")
public class ExternalStorageMigrationService extends ApiBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Every project needs both permissions. The set is shared by the throwing check and by the
	 * boolean filter used for the overall progress report.
	 */
	private static final EnumSet<EProjectPermission> REQUIRED_PERMISSIONS =
			EnumSet.of(EProjectPermission.EDIT, EProjectPermission.EXTERNAL_UPLOADS);

	@POST
	@Path("{target}")
	@Operation(
			summary = "Migrate internally stored uploads to the external storage backend",
			description = "Triggers a migration of all uploads in the given projects that were stored internally in " +
					"Melnevo to the respective external storage backend for the project." +
					" If no project IDs are provided, all projects are migrated.",
			tags = {"External Storage Backends"}
	)
	@RequiresNoPermission(
			description = "The user needs to have \"Edit Project\" and \"Perform External Uploads\" permissions on the " +
					"given project IDs."
	)
	public void triggerMigrations(
			@PathParam("target") String targetStorageName,
			@RequestBody List<PublicProjectId> projectIds
	) throws StorageException {
		// A null or empty body means every primary project. The permission check below then covers
		// all of them, so a user lacking rights on any single project is refused for the whole
		// call.
		if (CollectionUtils.isNullOrEmpty(projectIds)) {
			projectIds = getIndexLayer().openProjectIndex().getAllPrimaryPublicProjectIds();
		}
		// All permissions are checked before the loop starts, so no project is migrated unless
		// every one passes. A backend lookup or conflict error in the loop still stops it, and
		// projects already handled stay scheduled.
		throwIfMissingPermissions(projectIds);

		for (PublicProjectId projectId : projectIds) {
			migrateProject(projectId, targetStorageName);
		}
	}

	@POST
	@Path("{target}/{projectId}")
	@RequiresNoPermission(
			description = "The user needs to have \"Edit Project\" and \"Perform External Uploads\" permissions on the " +
					"given project ID."
	)
	@Operation(
			summary = "Migrate internally stored uploads to the external storage backend",
			description = "Triggers a migration of all uploads in the given project that were stored internally in " +
					"Melnevo to the respective external storage backend for the project.",
			tags = {"External Storage Backends"},
			responses = {@ApiResponse(responseCode = "404",
					description = "If no external storage is found for the given name."
			)}
	)
	public void triggerMigration(
			@PathParam("projectId") PublicProjectId projectId,
			@PathParam("target") String targetStorageName
	) throws StorageException {
		throwIfMissingPermissions(List.of(projectId));
		migrateProject(projectId, targetStorageName);
	}

	@GET
	@Path("progress/{project}")
	@Operation(
			summary = "Get a short progress report of the currently running migration.",
			tags = {"External Storage Backends"}
	)
	@RequiresNoPermission(
			description = "The user needs to have \"Edit Project\" and \"Perform External Uploads\" permissions on the " +
					"given project ID."
	)
	public String getProgress(@PathParam("project") PublicProjectId projectId) throws StorageException {
		// When called from getAllMigrationProgress, the project was already filtered for these
		// permissions, so this check runs a second time.
		throwIfMissingPermissions(Collections.singletonList(projectId));
		List<ExternalAnalysisStatusInfo> allStatuses = getAllMigratedStatuses(getIndexLayer(), projectId);

		// Returning early avoids dividing by zero when no status has a migration step.
		if (allStatuses.isEmpty()) {
			return "0/0 (0%)";
		}

		List<ExternalAnalysisStatusInfo> storedStatuses = filterStoredStatuses(allStatuses);

		// The percentage uses integer division and truncates: 2 stored out of 3 gives "2/3 (66%)".
		// The doubled percent sign prints a literal "%".
		return "%s/%s (%s%%)".formatted(
				storedStatuses.size(),
				allStatuses.size(),
				storedStatuses.size() * 100 / allStatuses.size()
		);
	}

	@GET
	@Path("progress")
	@RequiresNoPermission(
			description = "Only shows projects on which the user has \"Edit Project\" and \"Perform External " +
					"Uploads\" permissions."
	)
	@Operation(
			summary = "Get short progress reports for all projects currently running migrations.",
			tags = {"External Storage Backends"}
	)
	public String getAllMigrationProgress() throws StorageException {
		// Projects without both permissions are skipped silently instead of failing the call. Each
		// remaining project becomes one line of the form "id: x/y (p%)", and the result is an
		// empty string when no project qualifies.
		return IStreamWithException.wrap(getPermissions().getVisibleProjects(false, true).stream())
								   .withException(StorageException.class)
								   .map(ProjectInfo::getPrimaryPublicId)
								   .filter(this::userHasRequiredPermissions)
								   .map(this::getProjectProgressInfo)
								   .collect(Collectors.joining("\n"));
	}

	private String getProjectProgressInfo(PublicProjectId projectId) throws StorageException {
		return "%s: %s".formatted(projectId, getProgress(projectId));
	}

	/**
	 * Public and static so the debug service can share it. It reads all detailed statuses under
	 * the index lock and keeps those with at least one storage migration step.
	 */
	public static List<ExternalAnalysisStatusInfo> getAllMigratedStatuses(
			IndexLayer indexLayer,
			PublicProjectId projectId
	) throws StorageException {
		return indexLayer.openProjectIndex(projectId, ExternalAnalysisStatusIndex.class, null)
						 .computeWithLock((ExternalAnalysisStatusIndex.LockedIndexAccess::getAllDetailedStatuses))
						 .stream()
						 .filter(info -> info.getProcessingSteps()
											 .stream()
											 .anyMatch(ExternalAnalysisProcessingStepInfo::isStorageMigrationStep)
						 )
						 .toList();
	}

	/**
	 * A status counts as stored if any of its steps is STORED. That step need not be the migration
	 * step itself.
	 */
	private static List<ExternalAnalysisStatusInfo> filterStoredStatuses(List<ExternalAnalysisStatusInfo> allStatuses) {
		return allStatuses.stream()
						  .filter(status -> status.getProcessingSteps()
												  .stream()
												  .anyMatch(step -> step.getStatus() == EExternalAnalysisProcessingStatus.STORED))
						  .toList();
	}

	private void migrateProject(
			PublicProjectId projectId,
			String targetStorageName
	) throws StorageException, NotFoundException {

		// Throws NotFoundException (HTTP 404) when no backend with this name exists for the
		// project. This happens before the migrations index is touched.
		ExternalStorageBackend externalStorageBackend =
				ExternalStorageLookup.getStorageBackend(
											 getIndexLayer().resolveToInternalProjectId(projectId),
											 targetStorageName,
											 openGlobalIndex(ExternalStorageBackendIndex.class)
									 )
									 .orElseThrow(() -> new NotFoundException(
											 "No external storage backend was found for " + targetStorageName)
									 );

		InternalProjectId internalProjectId = getIndexLayer().resolveToInternalProjectId(projectId);

		// Scheduling only on a fresh enable means that repeated calls with the same target queue
		// no duplicate jobs.
		if (enableMigrationModeForProject(internalProjectId, externalStorageBackend)) {
			scheduleMigrationTrigger(internalProjectId, externalStorageBackend);
		}
	}

	private void scheduleMigrationTrigger(
			InternalProjectId internalProjectId,
			ExternalStorageBackend externalStorageBackend
	) throws StorageException {
		// The job runs in the maintenance project through a privileged trigger. Its parameter
		// carries the internal project id and the resolved backend, which is all the trigger
		// receives.
		ISchedulerCommunicator.getInstance()
							  .scheduleExternalJob(
									  getIndexLayer(),
									  JobDescriptor.forMaintenanceProject()
												   .withPrivilegedTrigger(StorageBackendMigrationTrigger.class)
												   .withSchedulingReason("Upload migration scheduled by user service " +
																				 "call.")
												   .withParameter(
														   new StorageBackendMigrationTrigger.JobParameter(
																   internalProjectId,
																   externalStorageBackend
														   )
												   )
												   .build()
							  );
	}

	/**
	 * @return {@code true} if migration mode was enabled, false if it was already enabled.
	 */
	private synchronized boolean enableMigrationModeForProject(
			InternalProjectId internalProjectId,
			ExternalStorageBackend externalStorageBackend
	) throws StorageException {
		// The read of the current target and the write of the new one both happen inside this
		// synchronized method of the instance. There are three outcomes: no target yet sets it and
		// returns true, the same backend name returns false, and a different name throws.
		ExternalStorageMigrationsIndex externalStorageMigrationsIndex =
				openGlobalIndex(ExternalStorageMigrationsIndex.class);
		Optional<String> existingTarget = externalStorageMigrationsIndex.getMigrationTarget(internalProjectId);
		if (existingTarget.isPresent()) {
			// Targets are compared by backend name only, so a backend whose settings changed but
			// whose name stayed the same counts as already enabled.
			if (existingTarget.get().equals(externalStorageBackend.externalStorageBackendName())) {
				LOGGER.info("Migration is already enabled. Nothing to do.");
				return false;
			} else {
				// This surfaces as HTTP 400. The existing target is kept, and the request's
				// backend is not recorded.
				throw new BadRequestException(("Migration is already enabled for external storage '%s'. A project can " +
													  "only migrate to one external storage at a time.").formatted(existingTarget.get()));
			}
		}
		externalStorageMigrationsIndex.setMigrating(internalProjectId, externalStorageBackend);
		return true;
	}

	/**
	 * Every project is checked against each required permission in list order, with
	 * checkProjectPermission deciding whether the call is rejected.
	 */
	private void throwIfMissingPermissions(Collection<PublicProjectId> projectIds) throws StorageException {
		ServicePermissions permissions = getPermissions();
		for (PublicProjectId projectId : projectIds) {
			for (EProjectPermission requiredPermission : REQUIRED_PERMISSIONS) {
				permissions.checkProjectPermission(projectId, requiredPermission);
			}
		}
	}

	/**
	 * This is the non-throwing counterpart used as a stream filter. allMatch stops at the first
	 * permission the user lacks.
	 */
	private boolean userHasRequiredPermissions(PublicProjectId projectId) throws StorageException {
		ServicePermissions permissions = getPermissions();
		return IStreamWithException.wrap(REQUIRED_PERMISSIONS.stream())
								   .withException(StorageException.class)
								   .allMatch(
										   projectPermission -> permissions.userHasProjectPermission(
												   projectId,
												   projectPermission
										   )
								   );
	}

}
