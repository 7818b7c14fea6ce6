/*
 * Offers a POST endpoint that imports stores from a directory into the global storage system. It
 * delegates to the inherited importStores and returns that method's string. Callers need the
 * BACKUP global permission.
 */
package com.melnevo.service.persistence;

import org.solmerio.engine.service.persistence.StoreImportServiceBase;

import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import org.solmerio.engine.persistence.store.StorageException;

@Path("api/store-import")
public class GlobalStoreImportService extends StoreImportServiceBase {
	/**
	 * Imports the given global stores from the given directory. The stores are located in a global store directory.
	 */
	@POST
	@Operation(summary = "Import global stores", description = "Imports stores from the given directory into the global storage system partition.")
	@RequiresGlobalPermission(EGlobalPermission.BACKUP)
	public String importGlobalStores(@QueryParam("store-directory") String storeDirectory) throws StorageException {
		// Only a directory is taken, so which stores get imported is decided by importStores, not
		// by this method.
		return importStores(storeDirectory, getGlobalStorageSystem());
	}
}
