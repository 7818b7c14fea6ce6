/*
 * Exposes two read-only endpoints that report basic permissions for a basic permission scope. The
 * lookup endpoint asks the permissions object from ApiBase for a PermissionLookup covering the
 * whole scope. The per-instance endpoint calls that same method and then narrows the result to one
 * instance ID, so both answers come from one code path.
 */
package org.solmerio.engine.service.permissions;

import com.melnevo.core.permissions.PermissionLookup;
import com.melnevo.core.permissions.roles.EBasicPermission;
import com.melnevo.core.permissions.roles.EBasicPermissionScope;
import com.melnevo.service.framework.authorization.RequiresNoPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.Set;

import com.melnevo.service.base.ApiBase;

/**
 * Provides the basic permissions for the instances of a basic permission scope.
 */
@Path("api/basic-permissions")
public class BasicPermissionService extends ApiBase {

	/**
	 * Declares no permission requirement of its own. The scope arrives as the permission-scope
	 * query parameter and is passed through unchanged to the permissions object.
	 */
	@GET
	@RequiresNoPermission
	@Operation(summary = "Get permission lookup", description = "Returns a permission lookup for the whole permission scope", tags = { "Permission" })
	public PermissionLookup<EBasicPermission> getPermissionLookup(
			@Parameter(description = "Determines the basic permission scope for the instances. Represented by the enum values of EBasicPermissionScope.", required = true) @QueryParam("permission-scope") EBasicPermissionScope permissionScope) {
		return getPermissions().getPermissionLookup(permissionScope);
	}

	@GET
	@Path("{instanceId}")
	@RequiresNoPermission
	@Operation(summary = "Get permissions for an instance", description = "Returns a set of basic permissions for a single instance identified by the instance ID.", tags = { "Permission" })
	public Set<EBasicPermission> getInstancePermissions(
			@Parameter(description = "ID of the instance to get the permissions for", required = true) @PathParam("instanceId") String instanceId,
			@Parameter(description = "Determines the basic permission scope for the instances. Represented by the enum values of EBasicPermissionScope.", required = true) @QueryParam("permission-scope") EBasicPermissionScope permissionScope) {

		// Calls the endpoint method above as a plain Java method, not through HTTP. The result is
		// the lookup's entry for instanceId within the same scope.
		return getPermissionLookup(permissionScope).getPermissions(instanceId);
	}

}
