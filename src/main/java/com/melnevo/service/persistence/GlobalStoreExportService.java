/*
 * Offers a GET endpoint that exports the named stores of the global storage system into a
 * directory. It hands both query parameters to the inherited exportStores and returns that
 * method's string. Callers need the BACKUP global permission.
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

@Path("api/store-export")
public class GlobalStoreExportService extends StoreExportServiceBase {

	/**
	 * Exports the given global stores to the given directory.
	 */
	@GET
	@Operation(summary = "Export global stores", description = "Exports stores from global storage system partition to the given directory.")
	@RequiresGlobalPermission(EGlobalPermission.BACKUP)
	public String exportGlobalStores(@QueryParam("store-directory") String storeDirectory,
									 @QueryParam("stores") Set<String> stores) throws StorageException {
		// Passing the global storage system here is the only difference from the project export
		// endpoint.
		return exportStores(storeDirectory, stores, getGlobalStorageSystem());
	}
}
