/*
 * Exposes admin-only endpoints that read and clear the global Jira cache, opened from the global
 * storage rather than from a project. The two GET endpoints and the per-configuration DELETE go
 * through JiraGlobalCacheIndex. The DELETE without an id instead empties the store named
 * "jira-global-cache" directly. The two clearCache overloads are told apart by path: the bare
 * resource path clears everything, and the path with a configuration id clears one configuration.
 */
package com.melnevo.service.issues.jira.debug;

import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.index.issues.jira.cache.JiraGlobalCacheIndex;
import com.melnevo.index.issues.jira.synchronization.JiraConnectionConfiguration;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;

/** Debugging endpoints for the global Jira cache. */
@Path("api/jira/debug/global-cache")
public class DebugJiraGlobalCacheService extends ApiBase {

	/** Lists all information in the global cache. */
	@GET
	@Operation(summary = "Returns an overview of the content in the global Jira cache index", tags = "Debugging")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Produces(MediaType.APPLICATION_JSON)
	public List<JiraConnectionConfiguration> getCacheInformation() throws StorageException {
		JiraGlobalCacheIndex index = openGlobalIndex(JiraGlobalCacheIndex.class);
		// The index's configuration objects are returned as they are and serialized to JSON by the
		// framework.
		return index.getAllConfigurations();
	}

	/** Lists all information in the global cache that belongs to the configuration with the given id. */
	@GET
	@Path("{configurationId}")
	@Operation(summary = "Returns a list of all ticket ids known for a configuration id.", tags = "Debugging")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Produces(MediaType.APPLICATION_JSON)
	public List<String> getConfigurationInformation(@PathParam("configurationId") int configurationId)
			throws StorageException {
		// The configurationId path segment is bound as an int, so JAX-RS rejects a non-numeric
		// segment before this method is called.
		JiraGlobalCacheIndex index = openGlobalIndex(JiraGlobalCacheIndex.class);
		return index.getAllStoredIssueIds(configurationId);
	}

	/** Clears the entire cache. */
	@DELETE
	@Operation(summary = "Clears the entire global Jira cache", tags = "Debugging")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public void clearCache() throws StorageException {
		// This goes to the store by name instead of through the index, so it removes every entry
		// at once, whatever configuration it belongs to.
		StorageUtils.clearStore(getGlobalStorageSystem().openStore("jira-global-cache"));
	}

	/** Clears the cache that belongs to the configuration with the given id. */
	@DELETE
	@Path("{configurationId}")
	@Operation(operationId = "clearCacheForConfiguration", summary = "Clears the global Jira cache for the given configuration id", tags = "Debugging")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public void clearCache(@PathParam("configurationId") int configurationId) throws StorageException {
		// The explicit operationId keeps this overload's OpenAPI operation distinct from the
		// parameterless clearCache, which has the same method name.
		JiraGlobalCacheIndex index = openGlobalIndex(JiraGlobalCacheIndex.class);
		// The removal is delegated to the index, unlike the store-wide clear above, which works on
		// the raw store.
		index.clearForConfigurationId(configurationId);
	}

}
