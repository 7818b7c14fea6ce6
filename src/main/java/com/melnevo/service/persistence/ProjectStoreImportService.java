package com.melnevo.service.persistence;

import org.solmerio.engine.service.persistence.StoreImportServiceBase;

import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * The path carries the project, but the caller needs the global backup permission.
 */
@Path("api/projects/{project}/store-import")
public class ProjectStoreImportService extends StoreImportServiceBase {

	/**
	 * Imports the given stores into a project from a given directory. The stores are located in the specified project
	 * store directory.
	 */
	@POST
	@Operation(summary = "Import stores into project", description = "Imports stores from the given directory into the project.")
	@RequiresGlobalPermission(EGlobalPermission.BACKUP)
	public String importProjectStores(@QueryParam("store-directory") String storeDirectory) throws StorageException {
		// Same import routine as the global service, only applied to the project storage system.
		return importStores(storeDirectory, getProjectStorageSystem());
	}
}
