package org.solmerio.engine.service.permissions;

import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.core.permissions.roles.ProjectRole;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;

import org.solmerio.engine.persistence.store.StorageException;
import com.melnevo.service.base.ApiBase;

/** REST service to work with project roles. */
@Path("api/roles/project-roles")
public class ProjectRolesService extends ApiBase {

	/** Processes the POST request and creates a new project role. */
	@POST
	@RequiresGlobalPermission(EGlobalPermission.EDIT_ROLES)
	@Operation(summary = "Create project role", description = "Creates a new project role.", tags = { "Permission" })
	public void postProjectRole(
			@RequestBody(required = true) ProjectRole updatedRole) throws StorageException {
		// The empty old name tells setProjectRole to create a new role.
		getPermissions().createPermissionModifier()
				.setProjectRole(updatedRole, "");
	}

	/**
	 * Processes the PUT request and updates / renames an existing project role or creates it as a new role if the
	 * parameter oldRoleName is null or the empty string.
	 */
	@PUT
	@Path("{name}")
	@RequiresGlobalPermission(EGlobalPermission.EDIT_ROLES)
	@Operation(summary = "Update project role", description = "Updates/renames an existing project role. Or creates it as a new role if the parameter for the old global role name is null or an empty string.", tags = { "Permission" })
	public void putProjectRole(
			@RequestBody(required = true) ProjectRole updatedRole,
			@Parameter(description = "The name of the role to update/rename.") @PathParam("name") String oldRoleName) throws StorageException {
		// A null or empty old name creates the role; otherwise the named role is updated or
		// renamed to the body's name.
		getPermissions().createPermissionModifier()
				.setProjectRole(updatedRole, oldRoleName);
	}

	/** Processes the DELETE request and removes an existing role. */
	@DELETE
	@Path("{name}")
	@RequiresGlobalPermission(EGlobalPermission.EDIT_ROLES)
	@Operation(summary = "Delete project role", description = "Removes an existing project role.", tags = { "Permission" })
	public void deleteProjectRole(
			@Parameter(description = "The name of the role to delete.") @PathParam("name") String roleName) throws StorageException {
		// Removes the role by its name; how assignments that still use it are handled is left to
		// the modifier.
		getPermissions().createPermissionModifier()
				.removeProjectRole(roleName);
	}
}
