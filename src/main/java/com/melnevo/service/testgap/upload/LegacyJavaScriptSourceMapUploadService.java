/*
 * Keeps the legacy source-map paths working by delegating both the GET and the multipart POST to
 * JavaScriptSourceMapUploadService, reusing its query parameter names. The delegate is obtained
 * from the JAX-RS resource context on each call, so it receives its own injected state. The legacy
 * layer differs mainly in error mapping. On the read path any bad request from the delegate
 * becomes a 500, while on upload only bad requests whose message contains a fixed phrase are
 * converted. A successful upload answers with a plain-text success response instead of the
 * delegate's empty result.
 */
package com.melnevo.service.testgap.upload;

import eu.galriro.solmerio.engine.testgap.scope.traces.javascript.JavaScriptSourceMap;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.container.ResourceContext;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.util.LegacyApiUtils;
import com.melnevo.service.framework.versioning.LegacyApi;
import com.melnevo.core.permissions.roles.EProjectPermission;
import org.glassfish.jersey.media.multipart.FormDataMultiPart;

/** The legacy service uploading a JavaScript source map to Melnevo. */
@Hidden
@LegacyApi
@Path("p/{project}/javascript-source-map-upload")
public class LegacyJavaScriptSourceMapUploadService extends ApiBase {

	/**
	 * Provides the framework-initialised delegate instance for each call.
	 */
	@Context
	private ResourceContext resourceContext;

	/** Retrieves the javascript source map stored for an application version and generated file. */
	@GET
	@Operation(
			summary = "Get source map",
			description = "Retrieves the javascript source map stored for an application version and generated file." ,
			tags = "External Analysis"
	)
	@RequiresProjectPermission(EProjectPermission.EXTERNAL_UPLOADS)
	public JavaScriptSourceMap getSourceMap(
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.", required = true)
			@QueryParam("t") UnresolvedCommitDescriptor commit,
			@Parameter(description = "The application version to which the uploaded mappings belong", required = true)
			@QueryParam(JavaScriptSourceMapUploadService.VERSION_PARAMETER_NAME) String version,
			@Parameter(description = "The name of the generated source file whose mappings should be returned", required = true)
			@QueryParam(JavaScriptSourceMapUploadService.GENERATED_FILE_PARAMETER) String generatedFileName) throws StorageException {
		// getResource returns an instance the framework has initialised, so the delegate's
		// injected fields, such as its service info, are available.
		JavaScriptSourceMapUploadService resource =
				resourceContext.getResource(JavaScriptSourceMapUploadService.class);

		try {
			return resource.getSourceMap(commit, version, generatedFileName);
		} catch (BadRequestException e) {
			// Every bad request from the delegate, including a missing source-mapping index,
			// reaches the legacy client as a 500 with the same message.
			throw new InternalServerErrorException(e.getMessage(), e);
		}
	}

	/** Uploads javascript source maps for an application version. */
	@POST
	@Operation(
			summary = "Upload source map",
			description = "Uploads javascript source maps for an application version.",
			responses = {
					@ApiResponse(
							responseCode = "400",
							description = "Deserialization of the uploaded source map(s) failed."
					)
			},
			tags = "External Analysis")
	@RequiresProjectPermission(EProjectPermission.EXTERNAL_UPLOADS)
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	public Response uploadSourceMaps(
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.", required = true)
			@QueryParam("t") UnresolvedCommitDescriptor commit,
			@Parameter(description = "The application version to which the uploaded mappings belong", required = true)
			@QueryParam(JavaScriptSourceMapUploadService.VERSION_PARAMETER_NAME) String appVersion,
			@RequestBody(
					description = "Source mapping files to be stored",
					content = @Content(mediaType = MediaType.APPLICATION_JSON,
							schema = @Schema(implementation = JavaScriptSourceMap.class)
					),
					required = true)
			FormDataMultiPart multiPart)
			throws BadRequestException, StorageException {
		JavaScriptSourceMapUploadService resource =
				resourceContext.getResource(JavaScriptSourceMapUploadService.class);
		try {
			// Only multipart parts named file are passed on, matching the delegate's form
			// parameter name.
			resource.uploadSourceMaps(commit, appVersion, filterBodyParts(multiPart, "file"));
		} catch (BadRequestException e) {
			// Upload failures are reported as internal server errors.
			if (e.getMessage().contains("Upload failed")) {
				throw new InternalServerErrorException(e.getMessage(), e);
			}
			// Other bad requests, such as a failure to parse a map, keep their 400 status.
			throw e;
		}
		// This line is reached only when the delegate finished without throwing.
		return LegacyApiUtils.plainTextSuccess();
	}
}
