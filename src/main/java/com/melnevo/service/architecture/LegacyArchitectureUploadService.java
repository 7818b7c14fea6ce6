/*
 * Exposes the legacy project-scoped architecture-upload routes and forwards each one to
 * ArchitectureUploadService. Every method passes LegacyApiUtils.apiCallWithSuccess the target
 * service class, the injected resource context, a lambda that calls the matching service method,
 * and the not-found wrapper. The two POST methods share one path and differ only in body type: a
 * JSON architecture with its uniform path, or multipart form data. The DELETE route takes the
 * architecture's uniform path from the URL. All three require the EDIT_ARCHITECTURES project
 * permission.
 */
package com.melnevo.service.architecture;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.util.LegacyApiUtils;
import com.melnevo.service.framework.versioning.LegacyApi;
import com.melnevo.service.upload.base.ExternalUploadServiceQueryOptions;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.container.ResourceContext;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.glassfish.jersey.media.multipart.FormDataMultiPart;

/** Legacy API for accessing the architecture upload service. */
@Hidden
@LegacyApi
@Path("p/{project}/architecture-upload")
public class LegacyArchitectureUploadService extends ApiBase {

	/**
	 * Injected by JAX-RS; every forwarding call passes it together with
	 * ArchitectureUploadService.class, so all three routes depend on this injection.
	 */
	@Context
	private ResourceContext resourceContext;

	@POST
	@Operation(summary = "Upload architecture", description = "Uploads architecture in JSON format.", tags = {
			"Architecture" }, responses = {
			@ApiResponse(responseCode = "400", description = "Upload was rejected, because it refers to a timestamp too far back in time."),
			@ApiResponse(responseCode = "400", description = "Revision provided in the query parameter could not be found.") })
	@RequiresProjectPermission(EProjectPermission.EDIT_ARCHITECTURES)
	public Response uploadArchitecture(
			@BeanParam ExternalUploadServiceQueryOptions parameters,
			@Parameter(description = "The commit message describing the changes made by the upload.") @QueryParam("message") @DefaultValue("Imported new architecture") String commitMessage,
			@RequestBody(required = true) ArchitectureUploadService.ArchitectureInfoWithUniformPath architectureInfo
	) throws SolmeRioException {
		// Delegates to uploadArchitectureAsJson with false as the final argument. The documented
		// 400 for a missing revision corresponds to the not-found wrapper given as the last
		// parameter.
		return LegacyApiUtils.apiCallWithSuccess(ArchitectureUploadService.class, resourceContext,
				resource -> resource.uploadArchitectureAsJson(parameters, commitMessage, architectureInfo, false),
				LegacyApiUtils.wrapNotFoundInBadRequest());
	}

	/**
	 * Has the same path and HTTP method as the JSON upload and is chosen only for
	 * multipart/form-data requests. None of the documented 400 checks are performed in this class;
	 * the raw multipart body is passed on unchanged.
	 */
	@POST
	@Operation(summary = "Upload architecture", description = "Uploads (an) architecture(s) as multipart data.", tags = {
			"Architecture" }, responses = {
			@ApiResponse(responseCode = "400", description = "No path for architecture given."),
			@ApiResponse(responseCode = "400", description = "Architecture path must have extension .architecture."),
			@ApiResponse(responseCode = "400", description = "Upload was rejected, because it refers to a timestamp too far back in time."),
			@ApiResponse(responseCode = "400", description = "Revision provided in the query parameter could not be found.") })
	@RequiresProjectPermission(EProjectPermission.EDIT_ARCHITECTURES)
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	public Response uploadArchitecture(
			@BeanParam ExternalUploadServiceQueryOptions parameters,
			@Parameter(description = "The commit message describing the changes made by the upload.") @QueryParam("message") @DefaultValue("Imported new architecture") String commitMessage,
			FormDataMultiPart multiPart
	) throws StorageException {
		// Forwards the parameters, commit message and multipart body with false as the final
		// argument, the same flag the JSON upload passes.
		return LegacyApiUtils.apiCallWithSuccess(ArchitectureUploadService.class, resourceContext,
				resource -> resource.uploadArchitecture(parameters, commitMessage, multiPart, false),
				LegacyApiUtils.wrapNotFoundInBadRequest());
	}

	/**
	 * The uniform path is bound from a single {uniformPath} segment as a UniformPath before the
	 * method runs. The commit message defaults to the same text the uploads use.
	 */
	@DELETE
	@Path("{uniformPath}")
	@RequiresProjectPermission(EProjectPermission.EDIT_ARCHITECTURES)
	@Operation(summary = "Delete architecture", description = "Deletes the architecture identified by the provided architecture path.", tags = {
			"Architecture" }, responses = {
			@ApiResponse(responseCode = "400", description = "Upload was rejected, because it refers to a timestamp too far back in time."),
			@ApiResponse(responseCode = "400", description = "Revision provided in the query parameter could not be found."),
			@ApiResponse(responseCode = "400", description = "Can't perform architecture delete for project with no architecture commit.") })
	public Response deleteArchitecture(
			@BeanParam ExternalUploadServiceQueryOptions parameters,
			@Parameter(description = "The uniform path of the deleted architecture") @PathParam("uniformPath") UniformPath uniformPath,
			@Parameter(description = "The commit message describing the changes made by the upload.") @QueryParam("message") @DefaultValue("Imported new architecture") String commitMessage
	) throws StorageException {
		// Forwards to deleteArchitecture, passing no boolean flag, unlike the uploads; not-found
		// errors go through the same wrapper.
		return LegacyApiUtils.apiCallWithSuccess(ArchitectureUploadService.class, resourceContext,
				resource -> resource.deleteArchitecture(parameters, uniformPath, commitMessage),
				LegacyApiUtils.wrapNotFoundInBadRequest());
	}
}
