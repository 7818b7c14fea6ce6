package com.melnevo.service.external;

import com.melnevo.core.analysis.configuration.index.model.AnalysisProfile;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.index.configuration.tools.CustomExternalMetricsConfiguration;
import com.melnevo.index.project.ExternalCodeMetricsDescriptionIndex;
import com.melnevo.index.project.ExternalMetricsDescriptionIndexBase;
import com.melnevo.index.project.ExternalNonCodeMetricsDescriptionIndex;
import com.melnevo.index.project.MetricSchemaChangeEntry;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;
import com.melnevo.service.framework.authorization.RequiresNoPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;

import java.util.List;
import java.util.Optional;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.uniformpath.UniformPath;

import com.melnevo.core.analysis.configuration.index.AnalysisProfileIndex;

/**
 * Manages the schema of the external metrics, i.e. the metrics whose values are uploaded, separately for metrics of
 * code files and of other (non-code) paths.
 */
@Path("api/external-metrics/{type}")
public class ExternalMetricDescriptionService extends ApiBase {

	/** Returns the external metrics of the given path type. */
	@GET
	@Operation(summary = "Get external metrics", description = "Retrieves the external metrics of the path type.",
			tags = "External Analysis")
	@RequiresNoPermission
	public List<MetricSchemaChangeEntry> getMetricSchemaEntries(
			@Parameter(description = "The type of paths the metrics are for") @PathParam("type") UniformPath.EType type)
			throws StorageException {
		return openIndex(type).getAllMetrics();
	}

	/**
	 * Adds the given metrics to the schema of the path type; metrics with an existing ID are replaced.
	 *
	 * @throws BadRequestException if an entry is invalid
	 */
	@PUT
	@Operation(summary = "Put external metrics", description = "Adds external metrics to the schema. Overwrites "
			+ "already existing metrics.", tags = "External Analysis")
	@RequiresGlobalPermission(EGlobalPermission.EDIT_EXTERNAL_METRICS_SCHEMA)
	public void addExternalMetrics(
			@Parameter(description = "The type of paths the metrics are for") @PathParam("type") UniformPath.EType type,
			@RequestBody(required = true) List<MetricSchemaChangeEntry> metricDescriptions) throws StorageException {
		for (MetricSchemaChangeEntry entry : metricDescriptions) {
			Optional<String> error = entry.validateIdentifiers();
			if (error.isPresent()) {
				throw new BadRequestException("Invalid external metric entry provided: " + error.get());
			}
		}
		ExternalMetricsDescriptionIndexBase index = openIndex(type);
		CustomExternalMetricsConfiguration.validateCustomExternalMetrics(metricDescriptions, index);
		index.putMetrics(metricDescriptions);
	}

	/**
	 * Deletes the external metric with the given ID from the schema of the path type.
	 *
	 * @throws BadRequestException if an analysis profile still configures the metric
	 */
	@DELETE
	@Path("{metricName}")
	@Operation(summary = "Delete external metric", description = "Deletes an external metric.",
			tags = "External Analysis")
	@RequiresGlobalPermission(EGlobalPermission.EDIT_EXTERNAL_METRICS_SCHEMA)
	public void deleteExternalMetric(
			@Parameter(description = "The type of paths the metric is for") @PathParam("type") UniformPath.EType type,
			@Parameter(description = "The metric to delete") @PathParam("metricName") String unsanitizedMetricName)
			throws StorageException {
		String metricName = unsanitizedMetricName.strip();
		ExternalMetricsDescriptionIndexBase index = openIndex(type);
		MetricSchemaChangeEntry entry = index.getMetric(metricName);
		if (entry == null) {
			throw new NotFoundException("No external metric " + metricName);
		}
		for (AnalysisProfile profile : openGlobalIndex(AnalysisProfileIndex.class).getAllProfiles()) {
			var group = profile.getGroup(entry.getAnalysisGroup());
			if (group != null && group.getOptionValue(entry.getMetricDirectoryEntry().getName()) != null) {
				throw new BadRequestException("Provided external metric is still used in analysis profile "
						+ profile.getName() + ".");
			}
		}
		index.removeMetric(metricName);
	}

	/** Opens the schema index of metrics of code paths, or of all other paths. */
	private ExternalMetricsDescriptionIndexBase openIndex(UniformPath.EType type) throws StorageException {
		if (type == UniformPath.EType.CODE) {
			return openGlobalIndex(ExternalCodeMetricsDescriptionIndex.class);
		}
		return openGlobalIndex(ExternalNonCodeMetricsDescriptionIndex.class);
	}
}
