/*
 * Legacy endpoint that takes a multipart upload of .NET profiler coverage and forwards it to
 * DotNetTraceUploadService. Parameters may arrive in the query string or as form fields, so they
 * are first merged into one map from the request URI and the multipart body. The version parameter
 * is then checked, and only the body parts named report are handed on as coverage files. Not-found
 * failures from the delegate are wrapped as bad-request responses through the extra handler given
 * to apiCallWithSuccess.
 */
package com.melnevo.service.testgap.upload;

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

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.container.ResourceContext;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.UriInfo;

import java.io.IOException;
import java.util.Map;

import org.glassfish.jersey.media.multipart.FormDataMultiPart;

/** Service for uploading .NET profiler coverage results. */
@Hidden
@LegacyApi
@Path("p/{project}/dotnet-ephemeral-trace-upload")
public class LegacyDotNetTraceUploadService extends ApiBase {

	/**
	 * Needed because query parameters are not bound one by one here; mergeParameters reads them
	 * from the URI together with the form fields.
	 */
	@Context
	private UriInfo uri;

	@Context
	private ResourceContext resourceContext;

	/**
	 * Accepts coverage files and processes them.
	 */
	@POST
    @Operation(summary = "Upload .NET profiler coverage", description = "Service for importing coverage information from the .NET profiler (profiles only on the method level).", tags = "External Analysis", responses = {
			@ApiResponse(responseCode = "400", description = "Partition name not provided."),
			@ApiResponse(responseCode = "400", description = "No session with provided id found."),
			@ApiResponse(responseCode = "400", description = "The provided program version is not known to Melnevo."),
			@ApiResponse(responseCode = "400", description = "No reports provided via the report multi-part form data parameter"),
			@ApiResponse(responseCode = "400", description = "Missing value for parameter version.")})
	@RequiresProjectPermission(EProjectPermission.EXTERNAL_UPLOADS)
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	public Response uploadDotNetCoverage(
			@RequestBody(required = true) FormDataMultiPart multiPart)
			throws Exception {
		Map<String, String> parameters;
		// An IOException while reading the multipart fields becomes an HTTP 500. Other exceptions
		// propagate under the method's throws clause.
		try {
			parameters = LegacyExternalReportUploadServiceUtils.mergeParameters(uri, multiPart);
		} catch (IOException e) {
			throw new InternalServerErrorException(e);
		}
        // Runs before delegation, so its check on the merged map happens before the upload service
        // is reached.
        LegacyExternalReportUploadServiceUtils.requireVersionParameter(parameters);

		// Map.get yields null for keys found in neither source, so partition and message may reach
		// the delegate as null. The multipart body is filtered by the part name report before it
		// is passed on.
		return LegacyApiUtils.apiCallWithSuccess(DotNetTraceUploadService.class, resourceContext,
				resource -> resource.uploadDotNetTrace(parameters.get("version"), parameters.get("partition"),
						parameters.get("message"), filterBodyParts(multiPart, "report")),
				LegacyApiUtils.wrapNotFoundInBadRequest());
	}

}
