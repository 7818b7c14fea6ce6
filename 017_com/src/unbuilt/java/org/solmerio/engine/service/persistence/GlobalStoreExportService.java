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
 * Service for exporting the content of stores from the global storage system partition.
 */
@Path("api/store-export")
public class GlobalStoreExportService extends StoreExportServiceBase {

	/**
	 * Export global storage system partition to an external store.
	 * This will simply store the contained key-value tuples to files by name.
	 * Will not cause an export of index entries, i.e., nodes in the index will not be exported.
	 */
	@GET
	@Operation(summary = "Export global stores", description = "Exports stores from global storage system partition to the given directory")
	@RequiresGlobalPermission(EGlobalPermission.BACKUP)
	public String exportStores(@QueryParam("store-directory") String storeDirectory,
							   @QueryParam("stores") Set<String> stores) throws StorageException {
		// Exports from the global partition; an empty stores set exports every store in its
		// schema, otherwise only the named ones.
		return exportStores(storeDirectory, stores, getGlobalStorageSystem());
	}

}
