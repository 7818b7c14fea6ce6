/*
 * Lets a user holding the commit-hook trigger permission mark a project's S3 connectors for a full
 * synchronization without cache. The endpoint builds an S3ForceFullSynchronization from the index
 * layer and the shared external storage lookup, sets the flag for the project taken from the path,
 * and answers with a confirmation text naming that project.
 */
package com.melnevo.service.repository.s3;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.external.input.external_storage.ExternalStorageLookup;
import com.melnevo.index.repository.artifact_store.s3.S3ForceFullSynchronization;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;

@Path("api/projects/{project}/s3/force-full-synchronization")
public class S3ForceFullSynchronizationService extends ApiBase {

	@PUT
	@RequiresProjectPermission(EProjectPermission.TRIGGER_COMMIT_HOOK)
	@Operation(summary = "Force full synchronization without cache on all S3 Connectors", description = "Triggers a full synchronization (without cache) on all S3 connections.", tags = "Connectors")
	@ApiResponse(responseCode = "404", description = "If no project with the given ID was found.")
	public String scheduleS3WithFullSynchronization(@PathParam("project") PublicProjectId projectId)
			throws StorageException {
		S3ForceFullSynchronization s3ForceFullSynchronization = new S3ForceFullSynchronization(getIndexLayer(),
				ExternalStorageLookup.getInstance());
		// Passing true switches the forced full synchronization on; the method returns right after
		// this call, so the text below confirms the flag being set, not a finished
		// synchronization.
		s3ForceFullSynchronization.setS3FullSynchronization(projectId, true);

		return "Successfully scheduled a full synchronization on the S3 change synchronizers in project '" + projectId
				+ "'.";
	}
}
