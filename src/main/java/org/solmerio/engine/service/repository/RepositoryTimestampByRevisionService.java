package org.solmerio.engine.service.repository;

import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.repository.RepositoryRevisionIndex;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.versioning.PublicApi;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;

import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import com.melnevo.service.base.ApiBase;

/**
 * This service provides access to the {@link RepositoryRevisionIndex}, allowing retrieving the commits for a revision without
 * the bulk of the RepositoryLogIndex contents.
 */
@Path("api/projects/{project}/revision/{revision}/commits")
public class RepositoryTimestampByRevisionService extends ApiBase {

	/**
	 * Returns the distinct melnevo commit representations for the given revision.
	 */
	@GET
	@Operation(summary = "Get melnevo commits",
			tags = "Connectors",
			description = "Returns the melnevo commit representations for a given revision." +
					" As a revision can occur in multiple repositories, more than one commit may be returned.")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@PublicApi(since = EMelnevoVersion.VERSION_5_9_6)
	public List<CommitDescriptor> getCommitsForRevision(
			@PathParam("revision") String revision
	) throws StorageException {
		// A revision can occur in several repositories, which is why a list is returned instead of
		// a single commit.
		RepositoryRevisionIndex index = openProjectIndex(RepositoryRevisionIndex.class, null);
		// The same commit can be stored more than once for a revision, so duplicates are removed
		// while the index order is kept.
		return index.getProcessedCommits(revision).extractFirstList().stream().distinct().toList();
	}
}
