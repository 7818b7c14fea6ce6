package org.solmerio.engine.service.permissions;

import com.melnevo.core.permissions.PermissionIndex;
import com.melnevo.core.permissions.RoleSchema;
import com.melnevo.core.permissions.RoleSchemaData;
import com.melnevo.service.framework.authorization.RequiresNoPermission;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;

import org.solmerio.engine.persistence.store.StorageException;
import com.melnevo.service.base.ApiBase;

/** REST service to get the role schema. */
@Path("api/roles")
public class RoleSchemaService extends ApiBase {

	/**
	 * Loads the {@link PermissionIndex} of the global index storage and returns the {@link RoleSchemaData}
	 */
	@GET
	@RequiresNoPermission
	@Operation(summary = "Get role schema", description = "Returns the RoleSchema holding all existing global and project roles.", tags = { "Permission" })
	public RoleSchemaData getRoleSchema() throws StorageException {
		// Anyone may call this; both role lists come from one snapshot so they match each other.
		RoleSchema roleSchemaSnapshot = openGlobalIndex(PermissionIndex.class).getRoleSchema();
		return new RoleSchemaData(roleSchemaSnapshot.getGlobalRoles(), roleSchemaSnapshot.getProjectRoles());
	}
}
