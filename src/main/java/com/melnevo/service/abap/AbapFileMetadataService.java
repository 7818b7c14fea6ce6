/*
 * Serves one read-only REST endpoint that returns the stored ABAP metadata for a single file of a
 * project at a chosen commit. The requested path is first resolved to a code path, then the
 * project's token element metadata index is opened at the exact history point named by the commit
 * parameter and asked for metadata of the AbapFileMetadata type under that path's string form. An
 * empty lookup is turned into a not-found error, so callers get either the metadata or a 404.
 */
package com.melnevo.service.abap;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.metadata.TokenElementMetadataIndex;
import com.melnevo.index.metadata.abap.AbapFileMetadata;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.Optional;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.uniformpath.UniformPath;

@Path("api/projects/{project}/abap-file-meta-data")
public class AbapFileMetadataService extends ApiBase {

	/**
	 * The path pattern ".*" lets the rest of the URL, slashes included, bind to filePath, so
	 * nested file paths reach this method as one parameter.
	 */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(
			summary = "Retrieves metadata for an ABAP file stored in Melnevo, previously retrieved from some SAP system.",
			description = "Retrieves metadata for an ABAP file stored in Melnevo, previously retrieved from some SAP System.",
			tags = { "SAP", "System" },
			responses = {
					@ApiResponse(responseCode = "200", description = "Returns the Metadata for given ABAP file."),
					@ApiResponse(responseCode = "404", description = "The given ABAP file is not found or no SAP system found for the Melnevo project.")
			}
	)
	@Path("{filePath : .*}")
	public AbapFileMetadata getMetadataForFile(
			@Parameter(description = "Path to the file in Melnevo.") @PathParam("filePath") UniformPath uniformPath,
			@QueryParam("t") @Parameter(description = "Commit for which the data should be provided.") UnresolvedCommitDescriptor commit) throws StorageException {
		// Lookup, error message and index query all use the resolved code path, not the path as
		// sent.
		uniformPath = uniformPath.resolveToCodePath();
		// The index is opened for exactly the given commit, so the metadata reflects that point in
		// history.
		TokenElementMetadataIndex tokenElementMetadataIndex = openProjectIndex(TokenElementMetadataIndex.class,
				determineHistoryOptionExact(commit));

		Optional<AbapFileMetadata> result = tokenElementMetadataIndex.getMetadataOfTypeForFile(uniformPath.toString(),
				AbapFileMetadata.class);
		if (result.isEmpty()) {
			// NotFoundException is mapped by JAX-RS to a 404 response.
			throw new NotFoundException("Metadata for " + uniformPath + " doesn't exist.");
		}
		return result.get();
	}

}
