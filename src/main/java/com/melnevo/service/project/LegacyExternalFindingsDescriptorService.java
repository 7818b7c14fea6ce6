/*
 * Accepts a new external findings description under a legacy path and passes it to
 * ExternalFindingsDescriptorService. The framework checks the global permission to edit the
 * external findings schema before the method runs.
 */
package com.melnevo.service.project;

import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.index.configuration.ExternalFindingsDescription;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;
import com.melnevo.service.framework.util.LegacyApiUtils;
import com.melnevo.service.framework.versioning.LegacyApi;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.container.ResourceContext;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import org.solmerio.engine.persistence.store.StorageException;

/** Legacy path for {@link ExternalFindingsDescriptorService}. */
@Hidden
@LegacyApi
@Path("external-findings-description")

public class LegacyExternalFindingsDescriptorService extends ApiBase {

	@Context
	private ResourceContext resourceContext;

	@PUT
	@Path("{typeId}")
	@RequiresGlobalPermission(EGlobalPermission.EDIT_EXTERNAL_FINDINGS_SCHEMA)
	@Operation(summary = "Create external finding description", description = "Create a new external finding description in the system.")
	public Response createExternalFindingDescription(
			@RequestBody(required = true) ExternalFindingsDescription newDescription) throws StorageException {
		// LegacyApiUtils.apiCallWithSuccess receives the target service class, the resource
		// context to obtain it from and a callback that calls createElement with the request body;
		// the returned Response comes from that helper, not from createElement.
		return LegacyApiUtils.apiCallWithSuccess(ExternalFindingsDescriptorService.class, resourceContext,
				externalFindingsDescriptorService -> externalFindingsDescriptorService.createElement(newDescription));
	}

}
