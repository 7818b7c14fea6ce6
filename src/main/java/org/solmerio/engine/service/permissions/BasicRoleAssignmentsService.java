/*
 * Reads and changes basic role assignments, both for a single instance and across a whole basic
 * permission scope. The read path checks the caller's EDIT_ROLES basic permission on the instance.
 * It then combines the full list of basic roles with that instance's assignments from the global
 * PermissionIndex. Both write paths first validate the RoleChange with PermissionUtils and then
 * hand it to a fresh permission modifier from getPermissions(). The instance path passes the
 * instance ID, while the scope-wide path omits it and is guarded by the EDIT_GLOBAL_ROLES global
 * permission annotation.
 */
package org.solmerio.engine.service.permissions;

import com.melnevo.core.permissions.PermissionIndex;
import com.melnevo.core.permissions.PermissionUtils;
import com.melnevo.core.permissions.RoleChange;
import com.melnevo.core.permissions.RolesWithAssignments;
import com.melnevo.core.permissions.roles.EBasicPermission;
import com.melnevo.core.permissions.roles.EBasicPermissionScope;
import com.melnevo.core.permissions.roles.EBasicRole;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;
import com.melnevo.service.framework.authorization.RequiresNoPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import org.solmerio.engine.persistence.store.StorageException;
import com.melnevo.service.base.ApiBase;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Service to work with basic role assignments.
 */
@Path("api/roles/basic-role-assignments")
public class BasicRoleAssignmentsService extends ApiBase {

	/** Returns all basic roles together with the basic role assignments of the given instance. */
	@GET
	@Path("{instance}")
	@RequiresNoPermission(description = "Requires the basic permission to \"Assign Roles\"")
	@Operation(summary = "Get basic roles assigned to an instance", description = "Returns all basic roles with assignments.", tags = { "Permission" })
	public RolesWithAssignments getBasicRoles(
			@Parameter(description = "The instance's id") @PathParam("instance") String instanceId,
			@Parameter(description = "Determines the basic permission scope for the instances. Represented by the enum values of EBasicPermissionScope.", required = true) @QueryParam("permission-scope") EBasicPermissionScope scope) throws StorageException {

		// The return value is unused, so this check can stop the request only by throwing. It runs
		// before the index is opened, so no assignment data is read for a caller who fails it.
		getPermissions().checkBasicPermission(scope, instanceId, EBasicPermission.EDIT_ROLES);

		// Every EBasicRole constant is offered as a candidate role, whether or not it is assigned.
		// These candidates are paired with the assignments the global index holds for this scope
		// and instance.
		return new RolesWithAssignments(CollectionUtils.asHashSet(EBasicRole.values()),
				openGlobalIndex(PermissionIndex.class).getBasicRoles(scope, instanceId));
	}

	/** Processes the POST request and updates the role assignments according to the {@link RoleChange}. */
	@POST
	@Path("{instance}")
	@RequiresNoPermission(description = "Requires the basic permission to \"Assign Roles\"")
	@Operation(summary = "Apply basic role change for instance", description = "Applies the instance's role changes sent to the sever.", tags = { "Permission" })
	public void postBasicRoleForInstance(
			@RequestBody(required = true) RoleChange roleChange,
			@Parameter(description = "The instance's id") @PathParam("instance") String instanceId,
			@Parameter(description = "Determines the basic permission scope for the instances. Represented by the enum values of EBasicPermissionScope.", required = true) @QueryParam("permission-scope") EBasicPermissionScope scope) throws StorageException {

		// Validation comes before the modifier is created, so a RoleChange rejected here reaches
		// no write.
		PermissionUtils.checkRoleChange(roleChange);
		// A new modifier is created per request. The instance overload limits the change to
		// instanceId within the given scope.
		getPermissions().createPermissionModifier()
				.changeBasicRoleAssignments(scope, instanceId, roleChange);
	}

	/** Processes the POST request and updates the role assignments according to the {@link RoleChange}. */
	@POST
	@RequiresGlobalPermission(EGlobalPermission.EDIT_GLOBAL_ROLES)
	@Operation(summary = "Apply basic role change globally", description = "Applies the role changes sent to the sever.", tags = { "Permission" })
	public void postBasicRoleGlobally(
			@RequestBody(required = true) RoleChange roleChange,
			@Parameter(description = "Determines the basic permission scope for the instances. Represented by the enum values of EBasicPermissionScope.", required = true) @QueryParam("permission-scope") EBasicPermissionScope scope) throws StorageException {

		// Applies the same validation as the instance endpoint, before any write takes place.
		PermissionUtils.checkRoleChange(roleChange);
		// This overload takes no instance ID and applies the change to the given scope as a whole.
		getPermissions().createPermissionModifier()
				.changeBasicRoleAssignments(scope, roleChange);
	}

}
