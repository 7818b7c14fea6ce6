/*
 * Serves the api/metric-thresholds REST endpoints that import and export metric threshold
 * configurations. Import first parses every uploaded multipart part as JSON into a name-keyed map,
 * and only then creates each configuration against the global index, handing the whole map to
 * every create call. Export strips the ".tsthresholds" suffix from the path segment, looks the
 * configuration up in the same global index and returns it as a file download marked with the
 * current format version.
 */
package com.melnevo.service.project.metric_thresholds;

import com.melnevo.core.analysis.configuration.index.MetricThresholdConfigurationIndex;
import com.melnevo.core.analysis.configuration.index.model.MetricThresholdConfiguration;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.permissions.roles.EBasicPermission;
import com.melnevo.core.permissions.roles.EBasicPermissionScope;
import com.melnevo.index.configuration.MetricThresholdConfigurationUtils;
import com.melnevo.index.configuration.service.EMetricThresholdConfigurationVersion;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresBasicPermission;
import com.melnevo.service.framework.authorization.RequiresNoPermission;
import com.melnevo.service.framework.util.ResponseUtils;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;
import org.glassfish.jersey.media.multipart.FormDataBodyPart;
import org.glassfish.jersey.media.multipart.FormDataParam;

import tools.jackson.databind.node.ObjectNode;

/**
 * Service for metric threshold import and export.
 */
@Path("api/metric-thresholds")
public class MetricThresholdConfigurationImportExportService extends ApiBase {

	/**
	 * Clients must upload under this multipart field name, since the import parameter binds to it.
	 */
	private static final String MULTIPART_DATA_PARAMETER_NAME = "metric-threshold-configuration-data";

	@POST
	@Path("import")
	@RequiresNoPermission(description = "The service will only allow to import metric threshold configurations for projects that are visible to current user.")
	@Operation(summary = "Import metric threshold configuration", description = "Import metric threshold configuration.")
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	public void importMetricThresholdsConfiguration(
			@ArraySchema(schema = @Schema(type = "string", format = "binary")) @FormDataParam(MULTIPART_DATA_PARAMETER_NAME) List<FormDataBodyPart> metricThresholdsData)
			throws MigrationException, StorageException, JsonSerializationException {

		// The storage system and index are fetched once and shared by every create call in the
		// loop below.
		GlobalStorageSystem globalStorageSystem = getGlobalStorageSystem();
		MetricThresholdConfigurationIndex metricThresholdIndex = openGlobalIndex(
				MetricThresholdConfigurationIndex.class);

		// Keyed by name, so two uploaded files with the same name collapse into one, and the later
		// part wins.
		Map<String, ObjectNode> allData = new HashMap<>();
		for (FormDataBodyPart data : metricThresholdsData) {
			// Each part is read whole as bytes and parsed. A parse error leaves the method at
			// once, and because all parsing ends before the creation loop, no configuration is
			// created in that case.
			ObjectNode thresholdConfiguration = JsonUtils.deserializeFromJson(
					StringUtils.bytesToString(data.getEntityAs(byte[].class)), ObjectNode.class);
			// The name stands in the payload of a versioned file (as the export writes it). A file
			// without a name makes get return null and the import fails here, before any
			// configuration is created.
			allData.put((thresholdConfiguration.has("payload") ? thresholdConfiguration.get("payload")
					: thresholdConfiguration).get("name").asString(), thresholdConfiguration);
		}

		// Creation follows HashMap order, not upload order. The endpoint itself requires no
		// permission, so the current user's permissions are passed to each create call.
		for (ObjectNode thresholdConfiguration : allData.values()) {
			MetricThresholdConfigurationUtils.createMetricThresholdConfiguration(thresholdConfiguration,
					metricThresholdIndex, getPermissions(), true, globalStorageSystem, allData);
		}
	}

	@GET
	@Path("{target}/export")
	@RequiresBasicPermission(permissions = EBasicPermission.VIEW, scope = EBasicPermissionScope.METRIC_THRESHOLD_CONFIGURATIONS, entityPathParameter = "target")
	@Operation(summary = "Export metric threshold configuration", description = "Export metric threshold configuration.")
	@ApiResponse(responseCode = "200", description = "The metric threshold configuration as a JSON file download.", content = @Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(type = "string", format = "binary")))
	public Response exportMetricThresholdsConfiguration(
			@Parameter(description = "Metric threshold configuration name.") @PathParam("target") String target)
			throws StorageException {
		// A request for "default.tsthresholds" looks up the configuration named "default".
		String configName = StringUtils.stripSuffix(target, ".tsthresholds");
		MetricThresholdConfigurationIndex metricThresholdIndex = openGlobalIndex(
				MetricThresholdConfigurationIndex.class);
		MetricThresholdConfiguration metricThresholdConfiguration = metricThresholdIndex.getConfiguration(configName);

		// A missing configuration answers with a bad-request error, and the message quotes the
		// target as it was requested.
		if (metricThresholdConfiguration == null) {
			throw new BadRequestException("Metric threshold configuration '" + target + "' not found!");
		}

		// The download keeps the target as given, suffix included, and the content is tagged with
		// the current format version.
		return ResponseUtils.toFileDownload(metricThresholdConfiguration,
				EMetricThresholdConfigurationVersion.CURRENT_VERSION, target);
	}
}
