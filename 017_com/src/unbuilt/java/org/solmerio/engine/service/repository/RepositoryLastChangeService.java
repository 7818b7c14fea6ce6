/*
 * Exposes two read-only REST endpoints under a project's repository path that look up commit log
 * entries as of a given point in time. Each endpoint resolves the timestamp query parameter to a
 * commit, passes it with the project storage system to RepositoryLastChangeServiceUtils, and turns
 * an empty result into a null return value. One endpoint finds the last change to a file,
 * optionally skipping non-code commits. The other walks back through parent commits to the nearest
 * commit of a requested type.
 */
package org.solmerio.engine.service.repository;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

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
import org.solmerio.engine.index.shared.ECommitType;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.index.shared.RepositoryLogEntryAggregate;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import com.melnevo.service.base.ApiBase;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * This service allows to query data on commit history, e.g. when a file was
 * last changed.
 */
@Path("api/projects/{project}/repository")
public class RepositoryLastChangeService extends ApiBase {

	/**
	 * This logger is passed to the utility methods, which log to it when a commit in a path's
	 * history has no log entry or when no code commit is found.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Return the last change log entry for the given path.
	 */
	@GET
	@Operation(summary = "Return last change log entry", description = "Returns the log entry for the last change containing the given file.", tags = "Project", responses = {
			@ApiResponse(responseCode = "204", description = "No change was found for the given uniform path.") })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Path("last-change/{uniformPath}")
	public RepositoryLogEntry getLastChangeLogEntry(@QueryParam("t") @Parameter(description = "This parameter can be used to pass a timestamp giving the time "
			+ "(in milliseconds since 1970) for which the data should be provided. This can optionally be "
			+ "prefixed by the name of the branch, followed by a colon.") UnresolvedCommitDescriptor commit,
			@QueryParam("exclude-non-code-commits") @Parameter(description = "Whether non-code commits such as external uploads and code reviews should be ignored for the last change date.") boolean excludeExternalUploads,
			@PathParam("uniformPath") UniformPath uniformPath) throws StorageException {
		// The uniform path is passed in its string form. When excludeExternalUploads is set and
		// the last commit touching the path is not a code commit, the utility searches the
		// element's full history for the latest code commit instead.
		Optional<RepositoryLogEntryAggregate> logEntry = RepositoryLastChangeServiceUtils.findLastChangeForElement(
				uniformPath.toString(), resolve(commit), excludeExternalUploads, getProjectStorageSystem(), LOGGER);
		// The aggregate is reduced to a single log entry for its primary repository, and a null
		// return corresponds to the 204 response declared above.
		return logEntry.map(RepositoryLogEntryAggregate::toAggregateLogEntryWithPrimaryRepository).orElse(null);
	}

	/**
	 * Return the last change log entry for the given commit type.
	 */
	@GET
	@Operation(summary = "Return last change log entry with the given commit type", description = "Returns the log entry for the last change with the given commit type", tags = "Project", responses = {
			@ApiResponse(responseCode = "204", description = "No change with the given commit type") })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Path("last-commit")
	public RepositoryLogEntryAggregate getLastCommitOfType(@QueryParam("t") @Parameter(description = "This parameter can be used to pass a timestamp giving the time "
			+ "(in milliseconds since 1970) for which the data should be provided. This can optionally be "
			+ "prefixed by the name of the branch, followed by a colon.") UnresolvedCommitDescriptor commit,
			@QueryParam("commit-type") ECommitType commitType) throws StorageException {
		Optional<RepositoryLogEntryAggregate> logEntry = RepositoryLastChangeServiceUtils
				.findLastCommitOfType(resolve(commit), commitType, getProjectStorageSystem());
		// Null is returned both when no commit of the requested type is reached and when the walk
		// meets a commit that has no log entry.
		return logEntry.orElse(null);
	}
}
