/*
 * Exposes the shared store size statistics for the global storage system to callers who may view
 * system status. The optional storeName query parameter is passed through, so either one store or
 * all stores are reported.
 */
package org.solmerio.engine.service.persistence;

import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Provides statistics related to the sizes of the global stores.
 */
@Path("api/store-size")
public class GlobalStoreStatisticsService extends StoreStatisticsServiceBase {

	/** Produces file size statistics regarding global storage */
	@GET
	@Operation(summary = "Get global store size statistics", description = "Returns a textual summary of the store sizes the global stores.", tags = {
            "Debugging" })
	@RequiresGlobalPermission(EGlobalPermission.VIEW_SYSTEM_STATUS)
    public String getStoreSizes(
    		@QueryParam("storeName") @Parameter(description = STORE_PARAMETER_DESCRIPTION)
            @Nullable String storeName) throws StorageException {
		// A null storeName lists every store in the global schema. An unknown name fails the base
		// class assertion.
		return getStoreSizeStatistics(getGlobalStorageSystem(), storeName);
	}

}
