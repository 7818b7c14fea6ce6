/*
 * Accepts a new external analysis group under a legacy path and passes it to
 * ExternalFindingsGroupService. The framework checks the global permission to edit the external
 * findings schema before the method runs.
 */
package com.melnevo.service.project;

import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.index.configuration.ExternalAnalysisGroup;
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

/** Legacy path for {@link ExternalFindingsGroupService}. */
@Hidden
@LegacyApi
@Path("external-findings-group")
public class LegacyExternalFindingsGroupService extends ApiBase {

	@Context
	private ResourceContext resourceContext;

	@PUT
	@Path("{groupName}")
	@RequiresGlobalPermission(EGlobalPermission.EDIT_EXTERNAL_FINDINGS_SCHEMA)
	@Operation(summary = "Create external analysis group", description = "Creates the external analysis group identified by the given name.")
	public Response createExternalAnalysisGroup(@RequestBody(required = true) ExternalAnalysisGroup newValue)
			throws StorageException {
		// LegacyApiUtils.apiCallWithSuccess receives the target service class, the resource
		// context to obtain it from and a callback that calls createElement with the request body;
		// the returned Response comes from that helper.
		return LegacyApiUtils.apiCallWithSuccess(ExternalFindingsGroupService.class, resourceContext,
				externalFindingsGroupService -> externalFindingsGroupService.createElement(newValue));
	}

}
