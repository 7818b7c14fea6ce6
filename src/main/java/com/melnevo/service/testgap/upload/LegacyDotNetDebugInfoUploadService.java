/*
 * Legacy endpoint for uploading and deleting .NET debug information (PDB or MDB files, per the
 * operation description) for a program version. Both methods delegate to
 * DotNetDebugInfoUploadService through LegacyApiUtils.apiCallWithSuccess. That helper receives the
 * service class, this ResourceContext and a lambda that makes the actual call, and its result is
 * the Response returned to the client. A DELETE identifies its target only by the version string.
 */
package com.melnevo.service.testgap.upload;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.util.LegacyApiUtils;
import com.melnevo.service.framework.versioning.LegacyApi;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.container.ResourceContext;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.glassfish.jersey.media.multipart.FormDataMultiPart;

/**
 * A special endpoint that processes an upload of method mapping information.
 */
@Hidden
@LegacyApi
@Path("p/{project}/dotnet-debug-info-upload")
public class LegacyDotNetDebugInfoUploadService extends ApiBase {

	/**
	 * Passed to apiCallWithSuccess so that the delegate service is obtained from the container for
	 * the current request.
	 */
	@Context
	private ResourceContext resourceContext;

	@POST
    @RequiresProjectPermission(EProjectPermission.EXTERNAL_UPLOADS)
    @Operation(summary = "Upload debug info", description = "Uploads PDB or MDB files for analysis. Processes an upload of method mapping information.", tags = {
			"External Analysis", "Debugging" })
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	public Response uploadDebugInfo(
			@Parameter(description = "The parameter that contains the program version to which the uploaded coverage belongs.", required = true) @QueryParam("version") String version,
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") @QueryParam("t") UnresolvedCommitDescriptor branchAndTimeDescriptor,
			@RequestBody(required = true) FormDataMultiPart multiPart)
			throws StorageException {
		// The multipart body is passed through unparsed. The required flag on version is only
		// OpenAPI metadata, so a missing version reaches the delegate as null. JAX-RS converts the
		// t value into UnresolvedCommitDescriptor, which is null when t is absent; per its
		// description it is a millisecond timestamp, optionally prefixed by a branch name and a
		// colon.
		return LegacyApiUtils.apiCallWithSuccess(DotNetDebugInfoUploadService.class, resourceContext,
				resource -> resource.uploadDebugInfo(version, branchAndTimeDescriptor, multiPart));
	}

	@DELETE
	@RequiresProjectPermission(EProjectPermission.EXTERNAL_UPLOADS)
    @Operation(summary = "Delete debug info", description = "Deletes a program version.", tags = {
			"External Analysis", "Debugging" })
	public Response removeUploadedDebugInfo(
			@Parameter(description = "The parameter that contains the program version to which the uploaded coverage belongs.", required = true) @QueryParam("version") String version)
			throws StorageException {
		// Only the version string is forwarded; no timestamp or body takes part in the removal.
		return LegacyApiUtils.apiCallWithSuccess(DotNetDebugInfoUploadService.class, resourceContext,
				resource -> resource.removeUploadedDebugInfo(version));
	}
}
