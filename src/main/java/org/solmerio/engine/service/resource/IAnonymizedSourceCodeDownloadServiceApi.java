package org.solmerio.engine.service.resource;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.core.permissions.roles.EProjectPermission;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** API of {@link AnonymizedSourceCodeDownloadService} */
public interface IAnonymizedSourceCodeDownloadServiceApi {

	/**
	 * Starts a download of the anonymized source code file at the uniform path (if available in the project) at the
	 * given commit.
	 */
	@GET
	@Produces({ MediaType.TEXT_PLAIN, MediaType.APPLICATION_OCTET_STREAM })
	@Operation(summary = "Download anonymized source code", description = "Starts a download of the anonymized source code file at the given uniform path", responses = {
			@ApiResponse(responseCode = "400", description = "The file cannot be anonymized as it is a binary file."),
			@ApiResponse(responseCode = "404", description = "No file is available at the given uniform path."),
			@ApiResponse(responseCode = "406", description = "The file cannot be provided in the requested media type.") }, tags = "Source Code")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	Response getCode(
			@Parameter(description = "The uniform path of the source code file to be downloaded in anonymized form.", required = true) @PathParam("uniformPath") UniformPath uniformPath,
			@Parameter(description = "The commit for which the source code should be downloaded in anonymized form.") @QueryParam("t") UnresolvedCommitDescriptor unresolvedCommit)
			throws NotFoundException, StorageException;

}
