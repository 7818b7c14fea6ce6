/*
 * Offers a GET debugging endpoint that returns a text summary of global store sizes. The optional
 * storeName is passed through to the inherited getStoreSizeStatistics. Access requires the
 * VIEW_SYSTEM_STATUS global permission, not the BACKUP permission used by export and import.
 */
package com.melnevo.service.persistence;

import org.solmerio.engine.service.persistence.StoreStatisticsServiceBase;

import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import org.solmerio.engine.persistence.store.StorageException;
import org.jspecify.annotations.Nullable;

@Path("api/store-size")
public class GlobalStoreStatisticsService extends StoreStatisticsServiceBase {

	/**
	 * A textual summary of the store sizes the global stores.
	 */
	@GET
	@Operation(summary = "Get global store size statistics", description = "Returns a textual summary of the store sizes the global stores.", tags = "Debugging")
	@RequiresGlobalPermission(EGlobalPermission.VIEW_SYSTEM_STATUS)
	public String getGlobalStoreSizes(
			@QueryParam("storeName")
			@Parameter(description = "If set, only the store with the given name is included. By default, all stores will be included.")
			@Nullable
			String storeName) throws StorageException {
		// A missing storeName arrives as null and is forwarded unchanged, with no check or default
		// applied here.
		return getStoreSizeStatistics(getGlobalStorageSystem(), storeName);
	}
}
