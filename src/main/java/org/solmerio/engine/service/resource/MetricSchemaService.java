/*
 * Serves a project's metric directory schema over REST, either for code paths or for a uniform
 * path type named in the request path. Both endpoints end in the static getSchema, which asks
 * MetricRetrievalStrategyFactory for the strategy of that path type and takes the schema from it.
 * A null schema is replaced by MetricDirectorySchema.EMPTY, so callers never get null from
 * getSchema. Being static and taking the storage systems and user as arguments, getSchema can be
 * reused by other services without an instance of this class.
 */
package org.solmerio.engine.service.resource;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.core.user.User;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;

import org.solmerio.engine.index.core.CommitResolvingStorageSystem;
import com.melnevo.core.metrics.schema.MetricSchemaRetrieverFactory;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import com.melnevo.service.base.ApiBase;
import com.melnevo.index.resource.retrieval_strategy.MetricRetrievalStrategyFactory;
import org.solmerio.lib.commons.uniformpath.UniformPath.EType;

/**
 * Retrieves schema of metrics
 */
@Path("api/projects/{project}/metric-schema")
public class MetricSchemaService extends ApiBase {

	/** Returns the metric schema for a project */
	@GET
	@Operation(summary = "Get metric schema", description = "Returns the metric schema for a project.")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public MetricDirectorySchema getMetricDirectorySchema() throws StorageException {
		// The endpoint without a path segment is fixed to EType.CODE, so its result is the same as
		// requesting the CODE type explicitly.
		return getMetricDirectorySchemaForPath(EType.CODE);
	}

	/** Return the metric schema for a specific type. */
	@GET
	@Path("{uniformPathType}")
	@Operation(summary = "Get metric schema", description = "Returns the metric schema for a path within a project.")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public MetricDirectorySchema getMetricDirectorySchemaForPath(
			@Parameter(description = "The path for which the metric schema should be fetched") @PathParam("uniformPathType") EType uniformPathType)
			throws StorageException {
		return getSchema(uniformPathType, getProjectStorageSystem(), getGlobalStorageSystem(), getUser());
	}

	/**
	 * Fetch the schema for the given path
	 * 
	 * @return metric schema for the given path
	 */
	public static MetricDirectorySchema getSchema(EType uniformPathType,
			CommitResolvingStorageSystem projectStorageSystem, GlobalStorageSystem globalStorageSystem,
			User currentUser) throws StorageException {
		// The strategy is chosen by path type, and a new MetricSchemaRetrieverFactory is built
		// over the same project storage on every call.
		MetricDirectorySchema metricDirectorySchema = MetricRetrievalStrategyFactory
				.getStrategy(uniformPathType,
						projectStorageSystem,
						globalStorageSystem,
						currentUser,
						new MetricSchemaRetrieverFactory(projectStorageSystem))
				.getMetricDirectorySchema();
		// A strategy may return no schema; mapping that to the empty schema keeps the response
		// body non-null.
		if (metricDirectorySchema == null) {
			return MetricDirectorySchema.EMPTY;
		}
		return metricDirectorySchema;
	}
}
