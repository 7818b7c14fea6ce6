/*
 * Declares the contract of a GET endpoint that returns the content of the source file at a uniform
 * path for an optional commit, as plain text, a JSON string or raw bytes, depending on the media
 * type negotiated with the caller. The representation query parameter falls back to TEXT when
 * absent. Because expectFileUnknown is a primitive boolean, an absent parameter arrives as false.
 * Callers need VIEW permission on the project. The interface carries only the routing, security
 * and documentation annotations, so an implementing class supplies the behavior.
 */
package com.melnevo.service.resource;

import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.versioning.PublicApi;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.resource.SourceCodeDownloadService;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * The documented outcomes are 200 with the file content, 400 when a binary file cannot be
 * anonymized, 404 when nothing exists at the path, and 406 when the file cannot be given in the
 * requested media type. Implementations may throw NotFoundException for a missing file and
 * StorageException when reading fails, as the method signature declares.
 */
public interface ISourceCodeDownloadServiceApi {

	/** Download the code associated with the given uniform path. */
	@GET
	@Produces({MediaType.TEXT_PLAIN, MediaType.APPLICATION_JSON, MediaType.APPLICATION_OCTET_STREAM})
	@Operation(summary = "Download source code", description = "Starts a download of the source code file at the given uniform path.", responses = {
			@ApiResponse(responseCode = "200", description = "The content of the source code file.", content = {
					@Content(mediaType = MediaType.TEXT_PLAIN, schema = @Schema(type = "string")),
					@Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(type = "string")),
					@Content(mediaType = MediaType.APPLICATION_OCTET_STREAM, schema = @Schema(type = "string"))}),
			@ApiResponse(responseCode = "400", description = "The file cannot be anonymized as it is a binary file."),
			@ApiResponse(responseCode = "404", description = "No file is available at the given uniform path."),
			@ApiResponse(responseCode = "406", description = "The file cannot be provided in the requested media type.")}, tags = "Source Code")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@PublicApi(since = EMelnevoVersion.VERSION_5_2_0)
	Response getCode(
			@Parameter(description = "The uniform path of the source code file to be downloaded.", required = true) @PathParam("uniformPath")
            UniformPath uniformPath,
			@Parameter(description = "The commit for which the source code should be downloaded.") @QueryParam("t")
            UnresolvedCommitDescriptor commit,
			@Parameter(description = "Whether to allow missing files by not logging the error. The eclipse plugin does not know whether files are excluded from Melnevo or not, so we disable the logging of these errors in that case.") @QueryParam("expectFileUnknown")
            boolean expectFileUnknown,
			@Parameter(description = "The requested representation for the file to be downloaded.") @QueryParam("representation") @DefaultValue("TEXT")
            SourceCodeDownloadService.ECodeRepresentation representation) throws NotFoundException, StorageException;
}
