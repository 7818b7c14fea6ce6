package org.solmerio.engine.service.permissions;

import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.core.permissions.roles.GlobalRole;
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

/** REST service to work with global roles. */
@Path("api/roles/global-roles")
public class GlobalRolesService extends ApiBase {

	/** Processes the POST request and creates a new global role. */
	@POST
	@RequiresGlobalPermission(EGlobalPermission.EDIT_ROLES)
	@Operation(summary = "Create global role", description = "Creates a new global role.", tags = { "Permission" })
	public void postGlobalRole(
			@RequestBody(required = true) GlobalRole newRole) throws StorageException {
		// The empty old name marks this as a creation rather than a rename.
		getPermissions().createPermissionModifier()
				.setGlobalRole(newRole, "");
	}

	/**
	 * Processes the PUT request and updates / renames an existing global role or creates it as a new role if the
	 * parameter oldGlobalRoleName is null or the empty string.
	 */
	@PUT
	@Path("{name}")
	@RequiresGlobalPermission(EGlobalPermission.EDIT_ROLES)
	@Operation(summary = "Update global role", description = "Updates/renames an existing global role. Or creates it as a new role if the parameter for the old global role name is null or an empty string.", tags = { "Permission" })
	public void putGlobalRole(
			@RequestBody(required = true) GlobalRole updatedRole,
			@Parameter(description = "The name of the role to update/rename.") @PathParam("name") String oldGlobalRoleName) throws StorageException {
		// A null or empty old name makes this a creation; otherwise the role stored under that
		// name is replaced or renamed to the body's name.
		getPermissions().createPermissionModifier()
				.setGlobalRole(updatedRole, oldGlobalRoleName);
	}

	/** Processes the DELETE request and removes an existing global role. */
	@DELETE
	@Path("{name}")
	@RequiresGlobalPermission(EGlobalPermission.EDIT_ROLES)
	@Operation(summary = "Delete global role", description = "Removes an existing global role.", tags = { "Permission" })
	public void deleteGlobalRole(
			@Parameter(description = "The name of the role to delete.") @PathParam("name") String roleName) throws StorageException {
		// Only the name is given, so whether an unknown name fails or is ignored depends on the
		// modifier.
		getPermissions().createPermissionModifier()
				.removeGlobalRole(roleName);
	}
}
