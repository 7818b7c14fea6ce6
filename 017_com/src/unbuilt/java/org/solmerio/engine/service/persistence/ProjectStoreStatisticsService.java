/*
 * Exposes the shared store size statistics for the storage system of the project named in the
 * request path. Access requires view permission on that project instead of a global permission.
 */
package org.solmerio.engine.service.persistence;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Provides statistics related to the sizes of the stores in a project.
 */
@Path("api/projects/{project}/store-size")
public class ProjectStoreStatisticsService extends StoreStatisticsServiceBase {

    /** Produces file size statistics regarding the project stores */
    @GET
    @Operation(summary = "Get project store size statistics", description = "Returns a textual summary of the store sizes in a project.", tags = {
            "Debugging" })
	@RequiresProjectPermission(EProjectPermission.VIEW)
    public String getStoreSizes(
    		@QueryParam("storeName") @Parameter(description = STORE_PARAMETER_DESCRIPTION)
            @Nullable String storeName) throws StorageException {
		// storeName is passed through unchanged, so null reports every store of the project and a
		// name not in the project's schema fails the base class assertion.
		return getStoreSizeStatistics(getProjectStorageSystem(), storeName);
    }
}
