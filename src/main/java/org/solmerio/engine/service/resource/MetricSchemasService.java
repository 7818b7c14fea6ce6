/*
 * Returns, in one response, the metric schema of every uniform path type of a project, in a map
 * keyed by the enum constant's name. Each schema comes from MetricSchemaService.getSchema, so a
 * type without a schema maps to the empty schema rather than being left out.
 */
package org.solmerio.engine.service.resource;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;

import java.util.HashMap;
import java.util.Map;

import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.persistence.store.StorageException;
import com.melnevo.service.base.ApiBase;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPath.EType;

/**
 * Retrieves schemas of metrics
 */
@Path("api/projects/{project}/metric-schemas")
public class MetricSchemasService extends ApiBase {

	/** Returns all metric schemas of a project, for all {@link EType}s */
	@GET
	@Operation(summary = "Get metric schemas", description = "Returns all metric schemas of a project.")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public Map<String, MetricDirectorySchema> getMetricDirectorySchemas() throws StorageException {
		Map<String, MetricDirectorySchema> metricSchemas = new HashMap<>();
		// getSchema is called once per EType constant, and the map's keys come from name(), so
		// renaming a constant changes the response keys.
		for (EType pathType : UniformPath.EType.values()) {
			metricSchemas.put(pathType.name(),
					MetricSchemaService.getSchema(pathType, getProjectStorageSystem(), getGlobalStorageSystem(),
							getUser()));
		}
		return metricSchemas;
	}
}
