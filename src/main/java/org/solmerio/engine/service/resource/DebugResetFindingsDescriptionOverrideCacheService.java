/*
 * Exposes an admin-only GET endpoint that invalidates the findings-description override cache kept
 * under the "__global__" cache provider and then replies with a fixed confirmation text.
 */
package org.solmerio.engine.service.resource;

import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;

import org.solmerio.engine.index.findings.FindingsDescriptionOverrideCache;
import com.melnevo.service.base.ApiBase;

/**
 * Resets the global cache containing custom finding descriptions.
 */
@Path("api/debug/reset-findings-description-override-cache")
public class DebugResetFindingsDescriptionOverrideCacheService extends ApiBase {

	/** Resets the caches. */
	@GET
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Operation(summary = "Resets and re-initializes the cache containing the custom finding description.", tags = {
			"Debugging" })
	public String resetCache() {
		// The cache is reached through the provider named "__global__" rather than through a
		// project's storage; the text passed to invalidate is the stated reason for the
		// invalidation.
		getIndexLayer().getStorageCacheProvider().getCacheProvider("__global__")
				.getCacheAccess(FindingsDescriptionOverrideCache.class).invalidate("cache reset due to service call");
		// The reply only confirms that invalidation was requested; it carries no result from the
		// cache itself.
		return "Started reset of finding-description cache";
	}
}
