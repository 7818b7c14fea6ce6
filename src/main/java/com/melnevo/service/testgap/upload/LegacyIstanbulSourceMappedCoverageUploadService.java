/*
 * Accepts a coverage report through a legacy multipart endpoint and forwards it to
 * IstanbulSourceMappedCoverageUploadService. Query parameters and form fields are merged into one
 * map, and the version parameter is required before delegation. The commit, version, message and
 * partition values are then taken from that map. Only the body parts named report are passed on as
 * the coverage data, and LegacyApiUtils turns the delegate's result into the legacy success
 * response.
 */
package com.melnevo.service.testgap.upload;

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

import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.util.LegacyApiUtils;
import com.melnevo.core.utils.UnresolvedCommitDescriptorUtils;
import com.melnevo.service.framework.versioning.LegacyApi;
import com.melnevo.core.permissions.roles.EProjectPermission;
import org.glassfish.jersey.media.multipart.FormDataMultiPart;

/** Legacy API for uploading coverage to Melnevo. */
@Hidden
@LegacyApi
@Path("p/{project}/istanbul-tga-coverage-upload")
public class LegacyIstanbulSourceMappedCoverageUploadService extends ApiBase {

	/**
	 * Supplies the query parameters that mergeParameters combines with the multipart form fields.
	 */
	@Context
	private UriInfo uri;
	/**
	 * Used to obtain the delegate resource, so that instance is set up by the framework with its
	 * injected state rather than constructed directly.
	 */
	@Context
	private ResourceContext resourceContext;

	/** Upload an Istanbul-based coverage report to Melnevo. */
	@POST
	@Operation(summary = "Upload Istanbul-based coverage",
			description = "Uploads coverage information from the Istanbul-based TGA profiler." +
					" Performs resolution of line numbers based on uploaded source maps.",
			tags = "External Analysis",
			responses = {
					@ApiResponse(responseCode = "400",
							description = "No session with provided id found."),
					@ApiResponse(responseCode = "400",
							description = "Partition name not provided."),
					@ApiResponse(responseCode = "400",
							description = "Unable to parse the uploaded report"),
					@ApiResponse(responseCode = "400",
							description = "No reports provided via the report multi-part form data parameter"),
					@ApiResponse(responseCode = "400",
							description = "The provided program version is not known to Melnevo."),
					@ApiResponse(responseCode = "400",
							description = "Missing value for parameter version."),
					@ApiResponse(responseCode = "400",
							description = "Uploaded coverage file has no meta data.")
			})
	@RequiresProjectPermission(EProjectPermission.EXTERNAL_UPLOADS)
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	public Response uploadIstanbulCoverage(
			@RequestBody(required = true) FormDataMultiPart multiPart)
			throws Exception {
		Map<String, String> parameters;
		try {
			// A failure reading the form fields is treated as a server-side error and becomes a
			// 500.
			parameters = LegacyExternalReportUploadServiceUtils.mergeParameters(uri, multiPart);
		} catch (IOException e) {
			throw new InternalServerErrorException(e);
		}
		// A request without a version is rejected here, before any delegation.
		LegacyExternalReportUploadServiceUtils.requireVersionParameter(parameters);
		// The t value may come from either the query string or a form field because it is read
		// from the merged map; parseCommit turns it into the commit descriptor the delegate
		// expects.
		return LegacyApiUtils.apiCallWithSuccess(
				IstanbulSourceMappedCoverageUploadService.class, resourceContext,
				resource -> resource.uploadIstanbulSourceMappedCoverage(
						UnresolvedCommitDescriptorUtils.parseCommit(parameters.get("t")),
						parameters.get("version"),
						parameters.get("message"),
						parameters.get("partition"),
						filterBodyParts(multiPart, "report")),
				LegacyApiUtils.wrapNotFoundInBadRequest());

	}
}
