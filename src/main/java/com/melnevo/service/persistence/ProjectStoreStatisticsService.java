/*
 * Offers a GET debugging endpoint that returns a text summary of store sizes in the project
 * storage system. The optional storeName is forwarded to getStoreSizeStatistics. Unlike the global
 * variant, it requires only the project VIEW permission.
 */
package com.melnevo.service.persistence;

import org.solmerio.engine.service.persistence.StoreStatisticsServiceBase;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import org.solmerio.engine.persistence.store.StorageException;
import org.jspecify.annotations.Nullable;

@Path("api/projects/{project}/store-size")
public class ProjectStoreStatisticsService extends StoreStatisticsServiceBase {

	/**
	 * A textual summary of the store sizes in a project.
	 */
	@GET
	@Operation(summary = "Get project store size statistics", description = "Returns a textual summary of the store sizes in a project.", tags = "Debugging")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public String getProjectStoreSizes(
			@QueryParam("storeName")
			@Parameter(description = "If set, only the store with the given name is included. By default, all stores will be included.")
			@Nullable
			String storeName) throws StorageException {
		// A null storeName is forwarded as is, so the null case is handled entirely by the
		// inherited method.
		return getStoreSizeStatistics(getProjectStorageSystem(), storeName);
	}
}
