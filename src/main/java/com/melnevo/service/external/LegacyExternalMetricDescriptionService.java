/*
 * Legacy external-metric endpoints that list, add and delete external metric schema entries. Each
 * method forwards to ExternalMetricDescriptionService through LegacyApiUtils, resolving the
 * delegate from the injected ResourceContext, and always fixes the path type to
 * UniformPath.EType.CODE, so these endpoints only address the code-type schema. Reading needs no
 * permission, while PUT and DELETE require the global EDIT_EXTERNAL_METRICS_SCHEMA permission.
 */
package com.melnevo.service.external;

import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.index.project.MetricSchemaChangeEntry;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;
import com.melnevo.service.framework.authorization.RequiresNoPermission;
import com.melnevo.service.framework.util.LegacyApiUtils;
import com.melnevo.service.framework.versioning.LegacyApi;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.container.ResourceContext;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.uniformpath.UniformPath;

@Hidden
@LegacyApi
@Path("external-metric")
public class LegacyExternalMetricDescriptionService extends ApiBase {

	/**
	 * Handed to LegacyApiUtils so it can obtain the ExternalMetricDescriptionService instance for
	 * each call.
	 */
	@Context
	private ResourceContext resourceContext;

	/** Gets the configured external metrics. */
	@GET
	@Operation(summary = "Get metrics", description = "Retrieves the available external metrics.")
	@RequiresNoPermission
	public List<MetricSchemaChangeEntry> getMetricSchemaEntries() throws StorageException {
		// apiCallWithResult is used here because the list is returned to the caller as the body,
		// unlike the two writing methods below, which use apiCallWithSuccess.
		return LegacyApiUtils.apiCallWithResult(ExternalMetricDescriptionService.class, resourceContext,
				(resource) -> resource.getMetricSchemaEntries(UniformPath.EType.CODE));
	}

	/** Add external metrics. */
	@PUT
	@Operation(summary = "Put metrics", description = "Adds a set of external metrics to the schema. Overwrites already existing metrics.", responses = {
			@ApiResponse(responseCode = "400", description = "Invalid external metric entry provided."),
			@ApiResponse(responseCode = "400", description = "Invalid external metric description.") })
	@RequiresGlobalPermission(EGlobalPermission.EDIT_EXTERNAL_METRICS_SCHEMA)
	public Response putExternalMetrics(
			@RequestBody(required = true) List<MetricSchemaChangeEntry> metricDescriptions)
			throws StorageException {
		// The whole list is forwarded in a single delegate call rather than entry by entry.
		return LegacyApiUtils.apiCallWithSuccess(ExternalMetricDescriptionService.class, resourceContext,
				(resource) -> resource.addExternalMetrics(UniformPath.EType.CODE, metricDescriptions));
	}

	/** Deletes an external metric. */
	@DELETE
	@Path("{metricName}")
	@Operation(summary = "Delete metric", description = "Deletes an external metric.", responses = {
			@ApiResponse(responseCode = "400", description = "Provided external metric is still used in analysis profile(s).")})
	@RequiresGlobalPermission(EGlobalPermission.EDIT_EXTERNAL_METRICS_SCHEMA)
	public Response deleteExternalMetric(
			@Parameter(description = "Metric to delete") @PathParam("metricName") String unsanitizedMetricName)
			throws StorageException {
		// The name from the path is forwarded exactly as received, with the same fixed CODE type
		// as the other two methods.
		return LegacyApiUtils.apiCallWithSuccess(ExternalMetricDescriptionService.class, resourceContext,
				(resource) -> resource.deleteExternalMetric(UniformPath.EType.CODE, unsanitizedMetricName));
	}
}
