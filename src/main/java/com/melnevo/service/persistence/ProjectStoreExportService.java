/*
 * Offers a GET endpoint, under a path holding a project template segment, that exports named
 * project stores into a directory. It delegates to the inherited exportStores with the project
 * storage system. It is gated by the global BACKUP permission rather than a project permission.
 */
package com.melnevo.service.persistence;

import org.solmerio.engine.service.persistence.StoreExportServiceBase;

import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.Set;

import org.solmerio.engine.persistence.store.StorageException;

@Path("api/projects/{project}/store-export")
public class ProjectStoreExportService extends StoreExportServiceBase {

	/**
	 * Exports the given project-specific stores as files to the given directory.
	 */
	@GET
	@Operation(summary = "Export project stores", description = "Export project stores as files to a given directory.")
	@RequiresGlobalPermission(EGlobalPermission.BACKUP)
	public String exportProjectStores(@QueryParam("store-directory") String storeDirectory,
									  @QueryParam("stores") Set<String> stores) throws StorageException {

		// The store set and directory are forwarded unchanged, and the method returns whatever
		// text exportStores produces.
		return exportStores(storeDirectory, stores, getProjectStorageSystem());
	}
}
