package org.solmerio.engine.service.persistence;

import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * Service for importing contents of stores into the global storage system partition.
 */
@Path("api/store-import")
public class GlobalStoreImportService extends StoreImportServiceBase {

	/**
	 * Import contents of stores from the given directory into the global storage system partition.
	 * This will simply import the local files stores with the same name into the global storage
	 * system partition.
     * Will not cause an import of index entries, i.e., nodes in the index will not be contained in the imported stores.
	 */
	@POST
	@Operation(summary = "Import global stores", description = "Imports stores from the given directory into the global storage system partition")
	@RequiresGlobalPermission(EGlobalPermission.BACKUP)
	public String importStores(@QueryParam("store-directory") String storeDirectory) throws StorageException {
		// Targets the global partition, so each file name in the directory becomes the name of the
		// global store it is written into.
		return importStores(storeDirectory, getGlobalStorageSystem());
	}

}
