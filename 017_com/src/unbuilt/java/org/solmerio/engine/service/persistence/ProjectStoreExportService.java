package org.solmerio.engine.service.persistence;

import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.Set;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * Service for exporting project stores to the file system.
 * Stores will be stored in GZIP compressed format.
 */
@Path("api/projects/{project}/store-export")
public class ProjectStoreExportService extends StoreExportServiceBase {

	/**
	 * Export project stores to the given directory.
	 */
	@GET
	@Operation(summary = "Export project stores", description = "Export project stores as files to a given directory")
	@RequiresGlobalPermission(EGlobalPermission.BACKUP)
	public String exportStores(@QueryParam("store-directory") String storeDirectory,
							   @QueryParam("stores") Set<String> stores) throws StorageException {
		// Same export logic as the global service, applied to the project's storage system; an
		// empty stores set exports all of them.
		return exportStores(storeDirectory, stores, getProjectStorageSystem());
	}

}
