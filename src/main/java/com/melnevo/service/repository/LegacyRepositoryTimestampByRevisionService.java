/*
 * Exposes a hidden legacy GET endpoint under a project that maps a revision string to the commits
 * recorded for it. The single handler opens the project's repository revision index, asks it for
 * the processed commits of that revision, and returns them as a list. The caller needs view
 * permission on the project.
 */
package com.melnevo.service.repository;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.repository.RepositoryRevisionIndex;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.versioning.LegacyApi;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;

import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;

/** Service that resolves a revision to {@link CommitDescriptor}s. */
@Hidden
@LegacyApi
@Path("/p/{project}/repository-timestamp-by-revision")
public class LegacyRepositoryTimestampByRevisionService extends ApiBase {

	@Operation(summary = "Get melnevo commits", description = """
			Returns the melnevo commit representations for a given revision. As a revision can occur in multiple \
			repositories, more than one commit may be returned.""", tags = {})
	@GET
	@Path("/{revision}")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public List<CommitDescriptor> getCommitsForRevision(@PathParam("revision") String revisionNumber)
			throws StorageException {
		// The index is opened on each request with a null second argument and is read once, so the
		// result reflects whatever the index holds at call time.
		RepositoryRevisionIndex index = openProjectIndex(RepositoryRevisionIndex.class, null);
		// extractFirstList keeps only the first list of the index's result. A revision present in
		// several repositories yields several descriptors, and what an unknown revision yields is
		// left to the index.
		return index.getProcessedCommits(revisionNumber).extractFirstList();
	}
}
