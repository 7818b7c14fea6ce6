/*
 * REST endpoints that find the most recent repository log entry seen from a requested commit. One
 * endpoint looks for the last change touching a single code element, and the other looks for the
 * last commit of a given commit type. Both resolve the commit exactly and hand the search to
 * RepositoryLastChangeUtils together with the project storage system. An empty Optional becomes a
 * null return, which the operation annotations document as a 204 response.
 */
package com.melnevo.service.repository;

import com.melnevo.core.permissions.roles.EProjectPermission;
import org.solmerio.engine.index.shared.ECommitType;
import com.melnevo.index.repository.RepositoryLastChangeUtils;
import com.melnevo.index.repository.RepositoryLogEntry;
import com.melnevo.index.repository.RepositoryLogEntryAggregate;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.parameter.ResolveToCodePath;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** API service for querying the last change. */
@Path("api/projects/{project}/repository")
public class RepositoryLastChangeService extends ApiBase {

	/**
	 * Only the element lookup receives this logger; the commit-type lookup is called without one.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Returns the commit at which the element with the given uniform path was last changed at the given commit. */
	@GET
	@Operation(summary = "Return last change log entry", description = """
			Returns the log entry for the last change containing the given file.""", tags = "Project", responses = {
					@ApiResponse(responseCode = "204", description = "No change was found for the given uniform path.") })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Path("last-change/{uniformPath}")
	public RepositoryLogEntry getLastChangeLogEntry(
			@QueryParam("t") @Parameter(description = "Commit for which the data should be provided.") UnresolvedCommitDescriptor commit,
			@QueryParam("exclude-non-code-commits") @Parameter(description = "Whether non-code commits such as external uploads and code reviews should be ignored for the last change date.") boolean excludeExternalUploads,
			@PathParam("uniformPath") @ResolveToCodePath UniformPath uniformPath) throws StorageException {

		// The element is passed by its toStringAsMigrationFrontier form rather than plain
		// toString. The exclude flag comes from the exclude-non-code-commits query parameter and,
		// being a primitive boolean, is false when the parameter is omitted.
		Optional<RepositoryLogEntryAggregate> logEntry = RepositoryLastChangeUtils.findLastChangeForElement(
				uniformPath.toStringAsMigrationFrontier(), resolveExact(commit), excludeExternalUploads,
				getProjectStorageSystem(), LOGGER);
		// A found aggregate is reduced to the single log entry of its primary connector. If
		// nothing was found, the method returns null, which JAX-RS sends as 204 with no body.
		return logEntry.map(RepositoryLogEntryAggregate::toAggregateLogEntryWithPrimaryConnector).orElse(null);
	}

	/** Returns the commit at which the element with the given commit type was last changed at the given commit. */
	@GET
	@Operation(summary = "Return last change log entry with the given commit type", description = """
			Returns the log entry for the last change with the given commit type.""", tags = "Project", responses = {
					@ApiResponse(responseCode = "204", description = "No change with the given commit type") })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Path("last-commit")
	public RepositoryLogEntryAggregate getLastCommitOfType(
			@QueryParam("t") @Parameter(description = "Commit for which the data should be provided.") UnresolvedCommitDescriptor commit,
			@QueryParam("commit-type") ECommitType commitType) throws StorageException {
		// commitType is passed as given; if the commit-type query parameter is omitted, it arrives
		// as null.
		Optional<RepositoryLogEntryAggregate> logEntry = RepositoryLastChangeUtils
				.findLastRepositoryEntryOfType(resolveExact(commit), commitType, getProjectStorageSystem());
		// Unlike the element endpoint, the aggregate is returned as is, without being reduced to
		// its primary connector entry.
		return logEntry.orElse(null);
	}
}
