/*
 * Legacy PUT endpoints under p/{project}/add-external-metrics that add or update external metric
 * values inside an upload session. The method with a {sessionId} segment forwards the session id,
 * the bean-bound query options and the uploaded entries to ExternalMetricsUploadService via
 * LegacyApiUtils, resolving the delegate from the injected ResourceContext. The method without the
 * segment calls the first one with the fixed session id "auto-create", so both URLs run through
 * the same delegate call and the same extra arguments. Both require the project permission
 * EXTERNAL_UPLOADS.
 */
package com.melnevo.service.external.input;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.util.LegacyApiUtils;
import com.melnevo.service.framework.versioning.LegacyApi;
import com.melnevo.service.upload.base.LegacyExternalReportUploadServiceUtils;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.container.ResourceContext;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;

@Hidden
@LegacyApi
@Path("p/{project}/add-external-metrics")
public class LegacyExternalMetricsUploadService extends ApiBase {

	/**
	 * Per-request JAX-RS context, read only inside the first insertAnalysisResults to obtain the
	 * ExternalMetricsUploadService instance.
	 */
	@Context
	private ResourceContext resourceContext;

	/** Add/update external metrics. */
	@PUT
	@Path("{sessionId}")
	@Operation(summary = "Insert results into session", description = "Adds results for one or more file to the session. For performance reasons, it is recommended to batch calls to this service, i.e. not "
			+ "commit all files using single calls.", tags = {
			"External Analysis" }, responses = {
			@ApiResponse(responseCode = "400", description = "Revision provided in the query parameter could not be found."),
			@ApiResponse(responseCode = "400", description = "No session with provided id found."),
			@ApiResponse(responseCode = "400", description = "Partition name not provided."),
			@ApiResponse(responseCode = "400", description = "Upload was rejected, because it refers to a timestamp too far back in time."),
			@ApiResponse(responseCode = "400", description = "Provided partition name is different from the one used to create the session."),
			@ApiResponse(responseCode = "400", description = "Provided upload message is different from the one used to create the session."),
			@ApiResponse(responseCode = "400", description = "Attempted to upload value for metric which is not configured in the metric schema."),
			@ApiResponse(responseCode = "400", description = "Attempted to upload null value for metric which is not allowed."),
			@ApiResponse(responseCode = "400", description = "Upload of counter set metrics not supported."),
			@ApiResponse(responseCode = "400", description = "Unknown/unsupported value type."),
			@ApiResponse(responseCode = "400", description = "Upload of non-numeric value for this type of metric is not supported."),
			@ApiResponse(responseCode = "400", description = "Upload of non-list/non-array value for this type of metric is not supported."),
			@ApiResponse(responseCode = "400", description = "Expected array/list of size 3 for an assessment metric."),
			@ApiResponse(responseCode = "400", description = "Upload of null value as component type of an assessment metric is not supported."),
			@ApiResponse(responseCode = "400", description = "Upload of non-numeric value as component type for assessment metric is not supported.") })
	@RequiresProjectPermission(EProjectPermission.EXTERNAL_UPLOADS)
	public Response insertAnalysisResults(
			@PathParam("sessionId") String sessionId,
			@BeanParam SessionBasedExternalAnalysisServiceQueryOptions queryOptions,
			@RequestBody(required = true) List<ExternalMetricsUploadService.ExternalMetricsEntry> externalMetrics)
			throws StorageException {
		// Besides the class, the context and the upload lambda, apiCallWithSuccess receives two
		// further arguments, each created by a call on LegacyExternalReportUploadServiceUtils for
		// every request. The lambda passes sessionId, queryOptions and externalMetrics unchanged
		// and in the order uploadExternalMetrics takes them.
		return LegacyApiUtils.apiCallWithSuccess(ExternalMetricsUploadService.class, resourceContext,
				(resource) -> resource.uploadExternalMetrics(sessionId, queryOptions, externalMetrics),
				LegacyExternalReportUploadServiceUtils.notFoundToBadRequestUnlessUnknownSession(),
				LegacyExternalReportUploadServiceUtils.closedSessionToInternalServerError());
	}

	/** Add/update external metrics. */
	@PUT
	@Operation(summary = "Insert results into session", description = "Adds results for one or more file to the session. For performance reasons, it is recommended to batch calls to this service, i.e. not "
			+ "commit all files using single calls.", tags = {
			"External Analysis" }, responses = {
			@ApiResponse(responseCode = "400", description = "Revision provided in the query parameter could not be found."),
			@ApiResponse(responseCode = "400", description = "No session with provided id found."),
			@ApiResponse(responseCode = "400", description = "Upload was rejected, because it refers to a timestamp too far back in time."),
			@ApiResponse(responseCode = "400", description = "Partition name not provided."),
			@ApiResponse(responseCode = "400", description = "Attempted to upload value for metric which is not configured in the metric schema."),
			@ApiResponse(responseCode = "400", description = "Attempted to upload null value for metric which is not allowed."),
			@ApiResponse(responseCode = "400", description = "Upload of counter set metrics not supported."),
			@ApiResponse(responseCode = "400", description = "Unknown/unsupported value type."),
			@ApiResponse(responseCode = "400", description = "Upload of non-numeric value for this type of metric is not supported."),
			@ApiResponse(responseCode = "400", description = "Upload of non-list/non-array value for this type of metric is not supported."),
			@ApiResponse(responseCode = "400", description = "Expected array/list of size 3 for an assessment metric."),
			@ApiResponse(responseCode = "400", description = "Upload of null value as component type of an assessment metric is not supported."),
			@ApiResponse(responseCode = "400", description = "Upload of non-numeric value as component type for assessment metric is not supported.") })
	@RequiresProjectPermission(EProjectPermission.EXTERNAL_UPLOADS)
	public Response insertAnalysisResults(
			@BeanParam SessionBasedExternalAnalysisServiceQueryOptions queryOptions,
			@RequestBody(required = true) List<ExternalMetricsUploadService.ExternalMetricsEntry> externalMetrics)
			throws StorageException {
		// Without a session segment the literal "auto-create" is used as the session id, so a
		// request to .../add-external-metrics/auto-create takes exactly the same path as one
		// without the segment. The query options and entries are passed through unchanged.
		return insertAnalysisResults("auto-create", queryOptions,
				externalMetrics);
	}
}
