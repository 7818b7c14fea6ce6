/*
 * Exposes REST endpoints that start, stop and report on moving internally stored uploads of
 * projects to an external storage backend. Trigger endpoints first settle the project list, check
 * permissions, skip or reject projects that carry migration steps from an earlier run unless reset
 * is set, and refuse projects whose repository connectors have produced no known revisions; only
 * then does migrateProject schedule a trigger per project. Without reset, a project is put into
 * migration mode in the global migrations index before a StorageBackendMigrationTrigger is
 * scheduled. With reset, its migration state and migration sessions are dropped and a reset
 * trigger is scheduled instead. Progress endpoints count per-project statuses and sessions read
 * from non-historized project indexes, and all endpoints share the one migrations index supplier.
 */
package com.melnevo.service.external.input.external_storage.migration;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.analysis.configuration.TriggerId;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import org.solmerio.engine.index.configuration.project.ProjectConfigurationUtils;
import org.solmerio.engine.index.IndexLayer;
import com.melnevo.core.log.AuditLogs;
import com.melnevo.core.permissions.ServicePermissions;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.core.permissions.roles.EProjectPermission;
import org.solmerio.engine.index.run.scheduling.SchedulingConstants;
import com.melnevo.core.runtime.impl.progress.AnalysisProgressIndexBase;
import org.solmerio.engine.index.run.scheduling.ScheduledJob;
import com.melnevo.index.external.input.external_storage.ExternalStorageBackendIndex;
import com.melnevo.index.external.input.external_storage.ExternalStorageLookup;
import com.melnevo.index.external.input.external_storage.IExternalStorageConfiguration;
import com.melnevo.index.external.input.external_storage.S3ExternalStorageConfiguration;
import com.melnevo.index.external.input.external_storage.migration.ExternalStorageMigrationsIndex;
import com.melnevo.index.external.input.external_storage.migration.StorageBackendMigrationResetTrigger;
import com.melnevo.index.external.input.external_storage.migration.StorageBackendMigrationTrigger;
import com.melnevo.index.external.input.ExternalAnalysisImportSessionIndex;
import com.melnevo.index.external.input.upload_sessions.ExternalAnalysisSessionInfo;
import com.melnevo.index.external.status.ExternalAnalysisStatusIndex;
import com.melnevo.index.external.status.ExternalAnalysisStatusInfo;
import com.melnevo.index.repository.RepositoryRevisionIndex;
import com.melnevo.index.s3.S3UriParser;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;
import com.melnevo.service.framework.authorization.RequiresNoPermission;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.upload.ExternalStorageService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.net.URI;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.stream.IStreamWithException;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.function.SupplierWithException;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.Nullable;

/**
 * API endpoints for migrating uploads from internal storage to an external storage backend.
 */
@Path("api/external-storage/migrate-uploads/")
public class ExternalStorageMigrationService extends ApiBase {

	/**
	 * Name given to the S3 configuration that createTargetStorageForGcsMigration builds directly
	 * from a URI; that target is never looked up through ExternalStorageLookup or the backend
	 * index.
	 */
	@VisibleForTesting
	static final String GCS_MIGRATION_EXTERNAL_STORAGE_NAME = "##gcs-external-storage-migration##";

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Both permissions must be held: validatePermissions checks each one per project on the bulk
	 * trigger, and userHasRequiredPermissions uses the same set to filter the instance-wide
	 * progress report.
	 */
	private static final EnumSet<EProjectPermission> REQUIRED_PERMISSIONS = EnumSet.of(EProjectPermission.EDIT,
			EProjectPermission.EXTERNAL_UPLOADS);

	/**
	 * Shared description of the reset query parameter on all three trigger endpoints, so the
	 * documented reset semantics stay identical across them.
	 */
	private static final String RESET_DESCRIPTION = "Whether to discard the migration state and migrate all uploads again, replacing a migration to another external storage."
			+ " Projects that were migrated before can only be migrated again this way. Clear the external storage first,"
			+ " as the uploads would otherwise be stored there a second time."
			+ " Until the reset ran, the project is not reported as migrating and its migration cannot be stopped.";

	/**
	 * Opening the global index is deferred into a lambda, so getIndexLayer() is first called when
	 * an endpoint calls get(), not when the service is constructed; memoize wraps it so repeated
	 * get() calls within the service go through one supplier.
	 */
	private final SupplierWithException<ExternalStorageMigrationsIndex, StorageException> migrationsIndex = SupplierWithException.memoize(
			() -> getIndexLayer().openGlobalIndex(ExternalStorageMigrationsIndex.class)
	);

	/**
	 * Triggers a migration of the given projects to the given {@link IExternalStorageConfiguration external storage backend}
	 *
	 * @param projectIds          the list of projects to migrate or all if null or empty
	 * @param targetStorageName   the name of the external storage backend to migrate to.
	 * @param reset               whether to discard the migration state and migrate the uploads again
	 * @throws StorageException if accessing the external storage or index fails.
	 */
	@POST
	@Path("{target}")
	@RequiresNoPermission(description = "The user needs to have \"Edit Project\" and \"Perform External Uploads\" permissions on the given project IDs.")
	@Operation(summary = "Migrate internally stored uploads to the external storage backend",
			   description = "Triggers a migration of all uploads in the given projects that were stored internally in "
					   + "Melnevo to the respective external storage backend for the project. If no project IDs are provided, all "
					   + "projects that were not migrated before are migrated.", tags = "External Storage Backends")
	public void triggerMigrations(@PathParam("target") String targetStorageName,
								  @QueryParam("reset") @Parameter(description = RESET_DESCRIPTION) boolean reset,
								  @RequestBody List<PublicProjectId> projectIds) throws StorageException {

		// The flag is kept because it later decides how previously migrated projects are treated:
		// skipped in all-projects mode, rejected when the caller named them.
		boolean migrateAllProjects = CollectionUtils.isNullOrEmpty(projectIds);
		if (migrateAllProjects) {
			// Replaces the request body with every primary public project ID, so the permission
			// check below then covers the whole instance.
			projectIds = getIndexLayer().openProjectIndex().getAllPrimaryPublicProjectIds();
		}

		// Permissions are checked for every project before any scheduling happens, so a missing
		// permission on one project stops the request before any project is migrated.
		validatePermissions(projectIds);
		// With reset, neither filter runs, so previously migrated projects are migrated again;
		// without it, a named project list gets a 400 while an empty list silently drops those
		// projects.
		if (!reset) {
			if (migrateAllProjects) {
				projectIds = filterNotMigratedBefore(projectIds);
			} else {
				validateNotMigratedBefore(projectIds);
			}
		}
		// Runs after filtering, so projects that were skipped as migrated before cannot make the
		// request fail here.
		validateChangeRetrieversRan(projectIds);

		// Projects are handled one after another; if one fails, e.g. because the target name
		// resolves to no backend, later projects are not scheduled while earlier ones stay
		// scheduled.
		for (PublicProjectId projectId : projectIds) {
			migrateProject(projectId, targetStorageName, reset);
		}
	}

	/**
	 * Triggers a migration of all projects to the given google S3 URI.
	 *
	 * @param gcsUri the URI of the bucket to migrate to. Must be an S3 URI.
	 * @param reset  whether to discard the migration state and migrate the uploads again
	 * @throws StorageException if accessing external storage or index fails.
	 */
	@POST
	@Path("gcs")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Operation(summary = "Migrate internally stored uploads to Google cloud storage",
			   description = "Triggers a migration of all Melnevo projects that were not migrated before to the given "
					   + "Google cloud storage URI (S3).", tags = "External Storage Backends")
	public void triggerMigrationsToGcs(@QueryParam("reset") @Parameter(description = RESET_DESCRIPTION) boolean reset, @RequestBody String gcsUri) throws StorageException {
		// Always starts from all projects; there is no per-project permission check, as access is
		// gated by the global administrative permission on the endpoint.
		List<PublicProjectId> projectIds = getIndexLayer().openProjectIndex().getAllPrimaryPublicProjectIds();
		if (!reset) {
			projectIds = filterNotMigratedBefore(projectIds);
		}
		validateChangeRetrieversRan(projectIds);

		// Built once and reused for all projects; URI.create throws IllegalArgumentException for
		// malformed syntax before any project is scheduled.
		S3ExternalStorageConfiguration targetStorage = createTargetStorageForGcsMigration(gcsUri);
		for (PublicProjectId projectId : projectIds) {
			migrateProject(projectId, targetStorage, reset);
		}
	}

	/**
	 * Triggers a migration of the given project to the given {@link IExternalStorageConfiguration external storage backend}
	 *
	 *
	 * @param projectId           the ID of the project to migrate
	 * @param targetStorageName   the name of the external storage backend to migrate to.
	 * @param reset               whether to discard the migration state and migrate the uploads again
	 * @throws StorageException if accessing the external storage or index fails.
	 */
	@POST
	@Path("{target}/{project}")
	@RequiresProjectPermission({
			EProjectPermission.EDIT,
			EProjectPermission.EXTERNAL_UPLOADS
	})
	@Operation(summary = "Migrate internally stored uploads to the external storage backend",
			   description = "Triggers a migration of all uploads in the given project that were stored internally in "
					   + "Melnevo to the respective external storage backend for the project.",
			   responses = {
					   @ApiResponse(responseCode = "403", description = "If the user does not have the required permissions."),
					   @ApiResponse(responseCode = "404", description = "If external storage or projects is not found.")
			   }, tags = "External Storage Backends")
	public void triggerMigration(@PathParam("project") PublicProjectId projectId, @PathParam("target") String targetStorageName,
								 @QueryParam("reset") @Parameter(description = RESET_DESCRIPTION) boolean reset) throws StorageException {
		// A single named project that was migrated before is rejected with 400 unless reset is
		// set, matching the named-list path of triggerMigrations.
		if (!reset) {
			validateNotMigratedBefore(Collections.singletonList(projectId));
		}
		validateChangeRetrieversRan(Collections.singletonList(projectId));
		migrateProject(projectId, targetStorageName, reset);
	}

	/**
	 * Stops an active migration: the project must have a migration target in the migrations index,
	 * the stop is audit-logged with that target's id, and then its migration state and migration
	 * sessions are removed.
	 */
	@DELETE
	@Path("{project}")
	@RequiresProjectPermission({
			EProjectPermission.EDIT,
			EProjectPermission.EXTERNAL_UPLOADS
	})
	@Operation(summary = "Stop continuous migration for a project", description = "Removes the project from the migration index,"
			+ " stopping continuous migration, and discards its pending uploads."
			+ " Migration triggers that are already queued skip the project, and a running one stops before it migrates its next uploads."
			+ " Uploads being processed at the time of this call may still complete.",
			responses = {
					@ApiResponse(responseCode = "404", description = "If the project is not currently migrating.")
			}, tags = "External Storage Backends")
	public void stopMigration(@PathParam("project") PublicProjectId projectId) throws StorageException {
		InternalProjectId internalProjectId = getIndexLayer().resolveToInternalProjectId(projectId);
		// The target is fetched before stopping because the audit log needs its id; an empty
		// Optional means no migration is active and yields a 404.
		IExternalStorageConfiguration migrationTarget = migrationsIndex.get().getMigrationTarget(internalProjectId)
				.orElseThrow(() -> new NotFoundException("Migration is not running for project '%s'.".formatted(projectId)));
		AuditLogs.externalStorageMigrationStopped(projectId.toString(), migrationTarget.id());
		// The same helper is used by the reset path of migrateProject.
		stopMigrationAndDeleteSessions(projectId, internalProjectId);
	}

	@GET
	@Path("progress/{project}")
	@RequiresProjectPermission({
			EProjectPermission.EDIT,
			EProjectPermission.EXTERNAL_UPLOADS
	})
	@Operation(summary = "Get a short progress report of the currently running migration.",
			   responses = {
					   @ApiResponse(responseCode = "404", description = "If migration is not running for the given project ID.")
			   }, tags = "External Storage Backends")
	public ProjectMigrationProgress getProgress(@PathParam("project") PublicProjectId projectId) throws NotFoundException, StorageException {
		// Example: a project with 40 statuses holding a successful migration-done step, 5 open
		// migration sessions and 2 statuses whose latest migration step failed reports
		// migrated=40, pending=5, errors=2. Each count reads its index separately, not under one
		// shared lock.
		if (!isMigrating(projectId)) {
			throw new NotFoundException("Migration is not running for project '%s'.".formatted(projectId));
		}

		return new ProjectMigrationProgress(
				projectId,
				streamMigrationDoneStatuses(projectId).count(),
				streamMigrationSessions(projectId).count(),
				streamMigrationErrors(projectId).count()
		);
	}

	@GET
	@Path("progress")
	@RequiresNoPermission(description = "Only shows projects on which the user has \"Edit Project\" and \"Perform External Uploads\" permissions.")
	@Operation(summary = "Get short progress reports for all projects currently running migrations.",
			   responses = @ApiResponse(responseCode = "404", description = "If no projects with active migrations were found."),
			   tags = "External Storage Backends")
	public InstanceMigrationProgress getAllMigrationProgress() throws StorageException {
		// Takes the migrating projects the user can see, keeps those where both required
		// permissions hold, and builds each project's report through getProgress.
		List<ProjectMigrationProgress> projectMigrationInfos = IStreamWithException.wrap(getMigratingProjects().stream())
				.withException(StorageException.class)
				.filter(this::userHasRequiredPermissions)
				.map(this::getProgress)
				.collect(Collectors.toList());

		// collectingOldUploads is true while a migration or reset trigger is queued or assigned in
		// the maintenance project.
		return new InstanceMigrationProgress(isMigrationTriggerQueuedOrRunning(), projectMigrationInfos);
	}

	@GET
	@Path("migrating-projects")
	@RequiresNoPermission(description = "Only shows projects the user can view.")
	@Operation(summary = "Get all projects currently migrating uploads to an external storage backend.",
			   description = "Unlike the progress endpoint, this does not compute per-project progress.",
			   tags = "External Storage Backends")
	public List<PublicProjectId> getMigratingProjects() throws StorageException {
		// Intersects the visible projects with the migrating set from the index; the result keeps
		// the order of getVisibleProjects and reports each project by its primary public ID.
		Set<InternalProjectId> migratingProjectIds = migrationsIndex.get().getMigratingProjectIds();
		return getPermissions().getVisibleProjects(false, true).stream()
				.filter(project -> migratingProjectIds.contains(project.getInternalId()))
				.map(ProjectInfo::getPrimaryPublicId)
				.toList();
	}

	/**
	 * @return all sessions (with migration steps) in this project. The number of returned sessions can be limited using
	 * the {@code limit} query param. Please note, that in larger projects with many concurrent upload sessions, this can
	 * build extremely large responses.
	 */
	@GET
	@Path("pending-sessions/{project}")
	@RequiresProjectPermission({
			EProjectPermission.EDIT,
			EProjectPermission.EXTERNAL_UPLOADS
	})
	@Operation(summary = "Get all pending sessions on the project.",
			   tags = "External Storage Backends")
	public List<ExternalAnalysisSessionInfoDto> getPendingSessions(@PathParam("project") PublicProjectId projectId,
																   @QueryParam("limit") @DefaultValue("100000") int limit) throws StorageException {
		// The limit is applied before mapping to DTOs, defaulting to 100000; a negative value
		// makes Stream.limit throw IllegalArgumentException.
		return streamMigrationSessions(projectId).limit(limit).map(ExternalAnalysisSessionInfoDto::fromInternalObject).toList();
	}

	/**
	 * @return all statuses with migration errors in the given project. The number of returned sessions can be limited
	 * using the {@code limit} query param. Please note, that in larger projects with many concurrent upload sessions, this
	 * can build extremely large responses.
	 */
	@GET
	@Path("migration-errors/{project}")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Operation(summary = "Get errors during migration", description = "Lists statuses of migration sessions with errors.",
			responses = {
					@ApiResponse(responseCode = "404", description = "If the project is not found.")
			}, tags = {"External Storage Backends", "Debugging"})
	public List<ExternalAnalysisStatusInfo> getMigrationErrors(@PathParam("project") PublicProjectId project,
															   @QueryParam("limit") @DefaultValue("100000") int limit) throws NotFoundException, StorageException {
		// Same limit semantics as the pending-sessions endpoint, applied to the filtered error
		// statuses.
		return streamMigrationErrors(project).limit(limit).toList();
	}

	private Stream<ExternalAnalysisStatusInfo> streamMigrationErrors(PublicProjectId project) throws NotFoundException, StorageException {
		// All detailed statuses are read while the index lock is held; filtering for errors
		// happens afterwards on the returned collection.
		return openNonHistorizedIndex(project, ExternalAnalysisStatusIndex.class)
				.computeWithLock(ExternalAnalysisStatusIndex.LockedIndexAccess::getAllDetailedStatuses).stream()
				.filter(ExternalStorageMigrationService::hasMigrationError);
	}

	/**
	 * Judges only the most recent migration step. Example: steps [migration failed, migration
	 * succeeded] reversed give the successful one first, so the result is false; a status with no
	 * migration step also yields false.
	 */
	private static boolean hasMigrationError(ExternalAnalysisStatusInfo status) {
		return status.getProcessingSteps().reversed().stream()
				.filter(step -> step.getStatus().isMigrationStep())
				.findFirst()
				.map(step -> !step.isSuccessful())
				.orElse(false);
	}

	/** Returns all statuses of the given project that have a storage migration step. */
	public static List<ExternalAnalysisStatusInfo> getAllMigratedStatuses(IndexLayer indexLayer,
			PublicProjectId projectId) throws StorageException {
		// Static variant for callers with their own IndexLayer; unlike the private helpers, a
		// StorageException from opening the index propagates instead of becoming a 404.
		return indexLayer.openNonHistorizedProjectIndex(ExternalAnalysisStatusIndex.class, projectId)
				.computeWithLock(ExternalAnalysisStatusIndex.LockedIndexAccess::getAllDetailedStatuses).stream()
				.filter(ExternalAnalysisStatusInfo::hasMigrationStep).toList();
	}

	private Stream<ExternalAnalysisStatusInfo> streamMigrationDoneStatuses(PublicProjectId projectId) throws StorageException {
		// A status counts as done if any of its steps is a successful migration-done step,
		// wherever that step sits in the step list.
		return openNonHistorizedIndex(projectId, ExternalAnalysisStatusIndex.class)
				.computeWithLock(ExternalAnalysisStatusIndex.LockedIndexAccess::getAllDetailedStatuses)
				.stream()
				.filter(status -> status.getProcessingSteps().stream()
						.anyMatch(step -> step.getStatus().isMigrationDone() && step.isSuccessful()));
	}

	private boolean isMigrating(PublicProjectId publicProjectId) throws StorageException {
		// Resolves the public ID to the internal ID on each call, as the migrations index is keyed
		// by internal IDs.
		return migrationsIndex.get().isMigrating(getIndexLayer().resolveToInternalProjectId(publicProjectId));
	}

	private Stream<ExternalAnalysisSessionInfo> streamMigrationSessions(PublicProjectId projectId) throws StorageException {
		// Only the second list returned by getAllSessionInfos is searched, keeping the sessions
		// flagged as migrations.
		return openNonHistorizedIndex(projectId, ExternalAnalysisImportSessionIndex.class)
				.getAllSessionInfos().getSecondList().stream().filter(ExternalAnalysisSessionInfo::isMigration);
	}

	/**
	 * Any StorageException while opening, not only a missing project, becomes a 404 with the
	 * original exception attached as cause.
	 */
	private <T extends IProjectIndex> T openNonHistorizedIndex(PublicProjectId projectId, Class<T> index) throws NotFoundException {
		try {
			return getIndexLayer().openNonHistorizedProjectIndex(index, projectId);
		} catch (StorageException e) {
			throw new NotFoundException("Project '%s' not found.".formatted(projectId), e);
		}
	}

	private boolean isMigrationTriggerQueuedOrRunning() throws StorageException {
		// Both the queued jobs and the already assigned jobs of the maintenance project are
		// checked, so the result covers triggers waiting to run as well as running ones.
		AnalysisProgressIndexBase progressIndex = AnalysisProgressIndexBase.open(getIndexLayer(), SchedulingConstants.MAINTENANCE_PROJECT_INTERNAL_ID);
		return progressIndex.createJobQueueSet().stream().anyMatch(ExternalStorageMigrationService::isMigrationTrigger)
				|| progressIndex.createAssignedJobsSet().stream().anyMatch(ExternalStorageMigrationService::isMigrationTrigger);
	}

	@VisibleForTesting
	static boolean isMigrationTrigger(ScheduledJob job) {
		// A job matches when its trigger ID equals the privileged trigger ID of either the
		// migration trigger or the reset trigger.
		return TriggerId.ofPrivilegedTrigger(StorageBackendMigrationTrigger.class).equals(job.getTriggerId())
				|| TriggerId.ofPrivilegedTrigger(StorageBackendMigrationResetTrigger.class).equals(job.getTriggerId());
	}

	private void migrateProject(PublicProjectId projectId, String targetStorageName, boolean reset) throws StorageException, NotFoundException {
		// The backend is resolved per project from the target name and the global backend index;
		// an empty result becomes a StorageException naming the target, not a 404.
		IExternalStorageConfiguration externalStorageBackend =
				ExternalStorageLookup.getInstance().getStorageBackend(getIndexLayer().resolveToInternalProjectId(projectId),
								targetStorageName, openGlobalIndex(ExternalStorageBackendIndex.class))
						.orElseThrow(() -> new StorageException("No external storage backend was found for " + targetStorageName));
		migrateProject(projectId, externalStorageBackend, reset);
	}

	private void migrateProject(PublicProjectId projectId, IExternalStorageConfiguration externalStorageBackend,
								boolean reset) throws StorageException {
		InternalProjectId internalProjectId = getIndexLayer().resolveToInternalProjectId(projectId);
		// The reset path never enables migration mode here; it clears the current state and
		// migration sessions, schedules the reset trigger and returns, so isMigrating stays false
		// until that trigger has run.
		if (reset) {
			AuditLogs.externalStorageMigrationResetTriggered(projectId.toString(), externalStorageBackend.id());
			stopMigrationAndDeleteSessions(projectId, internalProjectId);
			StorageBackendMigrationResetTrigger.schedule(getIndexLayer(), internalProjectId, externalStorageBackend);
			return;
		}

		// Auditing and scheduling happen only when enableMigrationModeForProject returns true; on
		// false the project is passed over without an error.
		if (migrationsIndex.get().enableMigrationModeForProject(internalProjectId, externalStorageBackend)) {
			AuditLogs.externalStorageMigrationTriggered(projectId.toString(), externalStorageBackend.id());
			StorageBackendMigrationTrigger.schedule(getIndexLayer(), internalProjectId, externalStorageBackend,
					"Upload migration scheduled by user service call.");
		}
	}

	/**
	 * The project is removed from the migrations index before its migration sessions are deleted;
	 * per the stop endpoint's contract, queued triggers then skip it.
	 */
	private void stopMigrationAndDeleteSessions(PublicProjectId projectId, InternalProjectId internalProjectId) throws StorageException {
		migrationsIndex.get().stopMigration(internalProjectId);
		openNonHistorizedIndex(projectId, ExternalAnalysisImportSessionIndex.class).deleteMigrationSessions();
	}

	/**
	 * Checks each project against each required permission, so n projects cause 2n checks.
	 */
	private void validatePermissions(Collection<PublicProjectId> projectIds) throws StorageException {
		ServicePermissions permissions = getPermissions();
		for (PublicProjectId projectId : projectIds) {
			for (EProjectPermission requiredPermission : REQUIRED_PERMISSIONS) {
				permissions.checkProjectPermission(projectId, requiredPermission);
			}
		}
	}

	/**
	 * Keeps the input order of the remaining projects and logs the skipped ones at info level
	 * instead of failing.
	 */
	private List<PublicProjectId> filterNotMigratedBefore(List<PublicProjectId> projectIds) throws StorageException {
		Set<PublicProjectId> projectsMigratedBefore = getProjectsMigratedBefore(projectIds);
		if (!projectsMigratedBefore.isEmpty()) {
			LOGGER.info("Skipping project(s) {}, as they were migrated before. Clear the external storage and migrate them again with reset.", projectsMigratedBefore);
		}
		return projectIds.stream().filter(projectId -> !projectsMigratedBefore.contains(projectId)).toList();
	}

	/**
	 * Collects every offending project first so a single 400 response lists all of them.
	 */
	private void validateNotMigratedBefore(List<PublicProjectId> projectIds) throws StorageException {
		Set<PublicProjectId> projectsMigratedBefore = getProjectsMigratedBefore(projectIds);
		if (!projectsMigratedBefore.isEmpty()) {
			throw new BadRequestException("Project(s) " + projectsMigratedBefore + " were migrated before."
					+ " Clear the external storage and migrate them again with reset.");
		}
	}

	/**
	 * Collected into a HashSet, so the order of projects in log lines and error messages is
	 * unspecified.
	 */
	private Set<PublicProjectId> getProjectsMigratedBefore(List<PublicProjectId> projectIds) throws StorageException {
		Set<PublicProjectId> projectsMigratedBefore = new HashSet<>();
		for (PublicProjectId projectId : projectIds) {
			if (wasMigratedBefore(projectId)) {
				projectsMigratedBefore.add(projectId);
			}
		}
		return projectsMigratedBefore;
	}

	/**
	 * A project that is currently migrating never counts as migrated before, even if it already
	 * has migration steps; the short-circuit also avoids opening its status index.
	 */
	private boolean wasMigratedBefore(PublicProjectId projectId) throws StorageException {
		return !isMigrating(projectId)
				&& openNonHistorizedIndex(projectId, ExternalAnalysisStatusIndex.class)
				.computeWithLock(ExternalAnalysisStatusIndex.LockedIndexAccess::getAllDetailedStatuses)
				.stream()
				.anyMatch(ExternalAnalysisStatusInfo::hasMigrationStep);
	}

	/**
	 * Gathers all failing projects before throwing, so one 400 names them all; a project fails
	 * only if it has no known revisions and also has a connector that acts as a revision source.
	 */
	private void validateChangeRetrieversRan(List<PublicProjectId> projectIds) throws StorageException {
		Set<PublicProjectId> projectsWithNoKnownRevisions = new HashSet<>();
		for (PublicProjectId projectId : projectIds) {
			if (openNonHistorizedIndex(projectId, RepositoryRevisionIndex.class).hasNoKnownRevisions()
					&& hasRevisionSourceConnectors(projectId)) {
				projectsWithNoKnownRevisions.add(projectId);
			}
		}
		if (!projectsWithNoKnownRevisions.isEmpty()) {
			throw new BadRequestException(
					"No revisions for project(s) " + projectsWithNoKnownRevisions + " are known to Melnevo. Please try again when all change retrievers have executed successfully.");
		}
	}

	/**
	 * Reads the project configuration from the project's meta index to decide whether revisions
	 * are expected at all.
	 */
	private boolean hasRevisionSourceConnectors(PublicProjectId projectId) throws StorageException {
		ProjectConfiguration projectConfiguration = ProjectConfigurationUtils.getProjectConfiguration(openNonHistorizedIndex(projectId,
				MetaIndex.class));
		// Without a configuration, the project is treated as having no revision sources and is not
		// blocked.
		if (projectConfiguration == null) {
			return false;
		}
		return projectConfiguration.getConnectors().stream().anyMatch(ExternalStorageMigrationService::isRevisionSource);
	}

	/**
	 * Repository connectors count as revision sources unless they are also artifact store
	 * connectors.
	 */
	private static boolean isRevisionSource(ConnectorConfiguration connector) {
		return connector.isRepositoryConnector() && !connector.isArtifactStoreConnector();
	}

	/**
	 * Non-throwing counterpart of validatePermissions; allMatch stops at the first permission the
	 * user lacks.
	 */
	private boolean userHasRequiredPermissions(PublicProjectId projectId) throws StorageException {
		ServicePermissions permissions = getPermissions();
		return IStreamWithException.wrap(REQUIRED_PERMISSIONS.stream()).withException(StorageException.class)
				.allMatch(projectPermission -> permissions.userHasProjectPermission(projectId, projectPermission));
	}

	/**
	 * The bucket is taken from the parsed URI, while the full URI string is passed on unchanged
	 * next to it.
	 */
	private static S3ExternalStorageConfiguration createTargetStorageForGcsMigration(String gcsUri) {
		return new S3ExternalStorageConfiguration(GCS_MIGRATION_EXTERNAL_STORAGE_NAME, gcsUri, S3UriParser.parseUri(URI.create(gcsUri)).bucket(), "",
				false);
	}

	/** Progress info for the instance.*/
	public record InstanceMigrationProgress(@JsonProperty boolean collectingOldUploads,
											@JsonProperty List<ProjectMigrationProgress> projectMigrationProgress) {
	}

	/** Progress info for a single project. */
	public record ProjectMigrationProgress(
			@JsonProperty PublicProjectId projectId,
			@JsonProperty long migrated,
			@JsonProperty long pending,
			@JsonProperty long errors) {
	}

	/** The record for a pending session with the storage backend it is currently associated to. */
	public record ExternalAnalysisSessionInfoDto(@JsonProperty String sessionId, @JsonProperty CommitDescriptor commit,
												 @JsonProperty String username, @JsonProperty String message,
												 @JsonProperty String partition, @JsonProperty boolean open, @JsonProperty long uploadTimestamp,
												 @JsonProperty @Nullable String revision, @JsonProperty @Nullable String repository,
												 @JsonProperty ExternalStorageService.@Nullable ExternalStorageBackendData targetStorage,
												 @JsonProperty boolean isMigration) {
		/**
		 * Optional revision, repository and target storage become null when absent; the target
		 * storage is converted to its service-layer DTO.
		 */
		public static ExternalAnalysisSessionInfoDto fromInternalObject(ExternalAnalysisSessionInfo session) {
			return new ExternalAnalysisSessionInfoDto(
						session.getSessionId(),
						session.getCommit(),
						session.getUsername(),
						session.getMessage(),
						session.getPartition(),
						session.isOpen(),
						session.getUploadTimestamp(),
						session.getRevision().orElse(null),
						session.getRepository().orElse(null),
						session.getTargetStorage()
								.map(ExternalStorageService.ExternalStorageBackendData::fromInternalObject)
								.orElse(null),
						session.isMigration()
				);
		}
	}
}
