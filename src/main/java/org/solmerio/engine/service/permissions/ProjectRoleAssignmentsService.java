/*
 * Reads and changes project role assignments, either for a single project or without a project ID.
 * The read path takes both the role schema and the assignments from one opened PermissionIndex. It
 * checks the EDIT_ROLES project permission when the project exists. Both write paths validate the
 * RoleChange with PermissionUtils and pass it to a new permission modifier. The per-project path
 * passes the project ID, and the other path is guarded by EDIT_GLOBAL_ROLES.
 */
package org.solmerio.engine.service.permissions;

import com.melnevo.core.permissions.PermissionIndex;
import com.melnevo.core.permissions.PermissionUtils;
import com.melnevo.core.permissions.RoleChange;
import com.melnevo.core.permissions.RoleSchema;
import com.melnevo.core.permissions.RolesWithAssignments;
import com.melnevo.core.permissions.ServicePermissions;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;
import com.melnevo.service.framework.authorization.RequiresNoPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import com.melnevo.service.base.ApiBase;

/**
 * Service to work with role assignments.
 */
@Path("api/roles/project-role-assignments")
public class ProjectRoleAssignmentsService extends ApiBase {

	/** Returns the project roles together with their assignments for the given project. */
	@GET
	@Path("{instance}")
	@RequiresNoPermission(description = "Requires the permission to \"Assign Roles\" for the project")
	@Operation(summary = "Get project roles with assignments", description = "Returns the roles assigned to users or groups on an object.", tags = { "Permission" })
	public RolesWithAssignments getProjectRolesWithAssignments(
			@Parameter(description = "The project ID to load roles for.") @PathParam("instance") PublicProjectId instance) throws StorageException {
		// One index instance serves both the role schema and the assignments read below, so both
		// parts of the response come from the same object.
		PermissionIndex indexSnapshot = openGlobalIndex(PermissionIndex.class);

		RoleSchema roleSchemaSnapshot = indexSnapshot.getRoleSchema();
		ServicePermissions permissions = getPermissions();

		// The EDIT_ROLES check runs only when checkForExistingProject returns true. When it
		// returns false, the method goes on to read the index for the given ID without that check.
		if (permissions.checkForExistingProject(instance)) {
			// Its result is ignored, so this call can stop the request only by throwing.
			permissions.checkProjectPermission(instance, EProjectPermission.EDIT_ROLES);
		}

		// All project roles of the schema are listed as candidates, next to the assignments stored
		// for this project ID.
		return new RolesWithAssignments(roleSchemaSnapshot.getProjectRoles(), indexSnapshot.getProjectRoles(instance));
	}

	/** Processes the POST request and updates the role assignments according to the {@link RoleChange}. */
	@POST
	@Path("{instance}")
	@RequiresNoPermission(description = "Requires the permission to \"Assign Roles\" for the project")
	@Operation(summary = "Apply role change for the instance's role assignments", description = "Processes the post request and updates the role assignments according to the {@link RoleChange} for the given instance.", tags = { "Permission" })
	public void postRoleChangeForInstance(
			@RequestBody(required = true) RoleChange roleChange,
			@Parameter(description = "The project ID to load roles for.") @PathParam("instance") PublicProjectId instance) throws StorageException {
		// Validation precedes creation of the modifier, so a RoleChange rejected here is never
		// written.
		PermissionUtils.checkRoleChange(roleChange);

		// The project overload limits the change to the given instance.
		getPermissions().createPermissionModifier()
				.changeProjectRoleAssignments(instance, roleChange);
	}

	/** Processes the POST request and updates the role assignments according to the {@link RoleChange}. */
	@POST
	@RequiresGlobalPermission(EGlobalPermission.EDIT_GLOBAL_ROLES)
	@Operation(summary = "Apply role change for project role assignments globally", description = "Processes the post request and updates the role assignments according to the {@link RoleChange} globally.", tags = { "Permission" })
	public void postRoleChangeGlobally(
			@RequestBody(required = true) RoleChange roleChange) throws StorageException {
		// Applies the same validation as the per-project endpoint, before any write.
		PermissionUtils.checkRoleChange(roleChange);

		// Without a project ID, the modifier applies the change to project role assignments
		// without limiting it to one project.
		getPermissions().createPermissionModifier()
				.changeProjectRoleAssignments(roleChange);
	}

}
