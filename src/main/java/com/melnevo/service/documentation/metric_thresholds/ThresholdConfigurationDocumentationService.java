/*
 * Serves a GET endpoint that turns one metric threshold configuration into a downloadable Markdown
 * file. The name from the path is looked up in the global threshold configuration index, and an
 * unknown name stops the request before any rendering happens. A found configuration is wrapped in
 * a ThresholdDocumentation and rendered to text through a Layouter backed by MarkdownLayout. That
 * text is then returned as file bytes.
 */
package com.melnevo.service.documentation.metric_thresholds;

import com.melnevo.core.analysis.configuration.index.MetricThresholdConfigurationIndex;
import com.melnevo.core.analysis.configuration.index.model.MetricThresholdConfiguration;
import com.melnevo.core.permissions.roles.EBasicPermission;
import com.melnevo.core.permissions.roles.EBasicPermissionScope;
import com.melnevo.core.rest.MoreMediaTypes;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.documentation.layout.Layouter;
import com.melnevo.service.documentation.layout.MarkdownLayout;
import com.melnevo.service.framework.authorization.RequiresBasicPermission;
import com.melnevo.service.framework.util.ResponseUtils;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/** Service that allows to generate documentation for Melnevo "metric threshold" configurations */
@Path("api/threshold-configurations/{thresholdConfigurationName}/documentation")
public class ThresholdConfigurationDocumentationService extends ApiBase {

	/** Endpoint that creates the Markdown documentation for a specific threshold configuration */
	@GET
	@Produces("text/markdown")
	@Operation(summary = "Get threshold configuration documentation",
			description = "Retrieves a text describing the specified threshold configuration.")
	@RequiresBasicPermission(scope = EBasicPermissionScope.METRIC_THRESHOLD_CONFIGURATIONS,
			permissions = EBasicPermission.VIEW,
			entityPathParameter = "thresholdConfigurationName")
	public Response getThresholdConfigurationDocumentation(
			@PathParam("thresholdConfigurationName") String thresholdConfiguration) throws StorageException {
		// Resolves the name first, so a missing configuration fails the request before any layout
		// objects are built.
		MetricThresholdConfiguration configuration = getMetricThreshold(thresholdConfiguration);
		Layouter layouter = new Layouter(new MarkdownLayout());
		ThresholdDocumentation thresholdDocumentation = new ThresholdDocumentation(configuration.getName(),
				configuration);
		// The layouter's MarkdownLayout decides the output format; swapping the layout changes the
		// text, but the response still declares a Markdown media type.
		String thresholdProfileDocumentation = thresholdDocumentation.layout(layouter);
		// Uses the stored configuration name rather than the raw path value, so a configuration
		// named "Default" downloads as "Default.md".
		String fileName = configuration.getName() + ".md";
		return ResponseUtils.getFileDownloadResponse(StringUtils.stringToBytes(thresholdProfileDocumentation),
				MoreMediaTypes.TEXT_MARKDOWN_TYPE, fileName);
	}

	private MetricThresholdConfiguration getMetricThreshold(String thresholdConfiguration)
			throws StorageException, BadRequestException {
		MetricThresholdConfigurationIndex metricThresholdConfigurationIndex = openGlobalIndex(
				MetricThresholdConfigurationIndex.class);
		MetricThresholdConfiguration thresholds = metricThresholdConfigurationIndex.getConfiguration(
				thresholdConfiguration);
		// A null result means no configuration has that name; BadRequestException makes the JAX-RS
		// runtime answer with HTTP 400 and the quoted name in the message.
		if (thresholds == null) {
			throw new BadRequestException("Threshold configuration '" + thresholdConfiguration + "' not found.");
		}
		return thresholds;
	}

}
