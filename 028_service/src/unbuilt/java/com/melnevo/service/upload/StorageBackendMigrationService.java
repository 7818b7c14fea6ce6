/*
 * Provides two POST endpoints that schedule moving a project's internally stored uploads to a
 * named external storage backend: one takes a list of project IDs in the request body, the other a
 * single project ID in the path. Both endpoints first run the edit and external-upload permission
 * checks for their projects, and only then pass each project to migrateProject. migrateProject
 * resolves the backend by name for the project's internal ID and fails with NotFound if none
 * matches. Otherwise it schedules a maintenance trigger job that carries the project and the
 * backend.
 */
package com.melnevo.service.upload;

import com.melnevo.core.permissions.ServicePermissions;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.core.runtime.api.scheduling.ISchedulerCommunicator;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import com.melnevo.index.external.input.external_storage.ExternalStorageBackend;
import com.melnevo.index.external.input.external_storage.ExternalStorageBackendIndex;
import com.melnevo.index.external.input.external_storage.ExternalStorageLookup;
import com.melnevo.index.external.input.external_storage.migration.StorageBackendMigrationTrigger;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresNoPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

@Path("api/external-storage/migrate-uploads/{target}")
public class StorageBackendMigrationService extends ApiBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Schedules a job that triggers a migration of stored upload data from internal storage to an external storage
	 * backend.
	 *
	 * @param targetStorageName The name of the external storage backend to migrate to.
	 */
	@POST
	@RequiresNoPermission(description = "The user needs to have \"Edit Project\" and \"Perform External Uploads\" permissions on the given project IDs.")
	@Operation(summary = "Migrate internally stored uploads to the external storage backend", description = "Triggers a migration of all uploads in the given projects that were stored internally in Melnevo to the respective external storage backend for the project.", tags = {
			"External Storage Backends" })
	public void triggerMigrations(@PathParam("target") String targetStorageName,
			@RequestBody List<PublicProjectId> projectIds) throws StorageException {
		// A null or empty list only logs an error and returns normally, so the caller gets no
		// error response and no job is scheduled.
		if (CollectionUtils.isNullOrEmpty(projectIds)) {
			LOGGER.error("No project IDs were provided.");
			return;
		}
		// All projects are checked before the loop, so if the check throws for any one of them, no
		// job is scheduled for any of them.
		checkPermissions(projectIds);

		// Projects are handled in list order. If the backend lookup fails for the third of five
		// projects, the jobs for the first two stay scheduled and the last two are skipped.
		for (PublicProjectId projectId : projectIds) {
			migrateProject(projectId, targetStorageName);
		}
	}

	/**
	 * Schedules a job that triggers a migration of stored upload data from internal storage to an external storage
	 * backend.
	 *
	 * @param projectId         The ID of the project for which uploads should be migrated.
	 * @param targetStorageName The name of the external storage backend to migrate to.
	 */
	@POST
	@Path("{projectId}")
	@RequiresNoPermission(description = "The user needs to have \"Edit Project\" and \"Perform External Uploads\" permissions on the given project ID.")
	@Operation(summary = "Migrate internally stored uploads to the external storage backend", description = "Triggers a migration of all uploads in the given project that were stored internally in Melnevo to the respective external storage backend for the project.", responses = {
			@ApiResponse(responseCode = "404", description = "If no external storage is found for the given name.") }, tags = {
					"External Storage Backends" })
	public void triggerMigration(@PathParam("projectId") PublicProjectId projectId,
			@PathParam("target") String targetStorageName) throws StorageException {
		// The single ID is wrapped in a list so this endpoint gets the same two-permission check
		// as the batch endpoint.
		checkPermissions(List.of(projectId));
		migrateProject(projectId, targetStorageName);
	}

	private void migrateProject(PublicProjectId projectId, String targetStorageName) throws StorageException,
			NotFoundException {
		// The backend is looked up per project in the global backend index. A name that resolves
		// for one project's internal ID may therefore yield nothing for another project.
		Optional<ExternalStorageBackend> externalStorageBackend = ExternalStorageLookup.getStorageBackend(
				getIndexLayer().resolveToInternalProjectId(projectId), targetStorageName,
				openGlobalIndex(ExternalStorageBackendIndex.class));
		if (externalStorageBackend.isEmpty()) {
			throw new NotFoundException("No external storage backend was found for " + targetStorageName);
		}

		InternalProjectId internalProjectId = getIndexLayer().resolveToInternalProjectId(projectId);
		// The job parameter carries the internal project ID and the backend found above. The
		// string is the description attached to the scheduled trigger.
		ISchedulerCommunicator.getInstance().scheduleExternalJob(getIndexLayer(),
				JobDescriptor.createMaintenanceTriggerWithParameter(StorageBackendMigrationTrigger.class,
						new StorageBackendMigrationTrigger.JobParameter(internalProjectId,
								externalStorageBackend.get()),
						"Upload migration scheduled by user service call."));
	}

	/**
	 * Both endpoints are annotated as requiring no permission, so these checks are where the edit
	 * and external-upload permissions named in their descriptions are enforced.
	 */
	private void checkPermissions(Collection<PublicProjectId> projectIds) throws StorageException {
		ServicePermissions permissions = getPermissions();
		for (PublicProjectId projectId : projectIds) {
			permissions.checkProjectPermission(projectId, EProjectPermission.EDIT);
			permissions.checkProjectPermission(projectId, EProjectPermission.EXTERNAL_UPLOADS);
		}
	}
}
