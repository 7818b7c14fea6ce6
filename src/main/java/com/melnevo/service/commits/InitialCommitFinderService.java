/*
 * Finds the first commit of a branch or, when a file path is given, the oldest commit on that
 * branch that the file index reports for the path. The branch's commits come from the
 * CommitDescriptorIndex, reduced from parented descriptors to plain commits. Then the code either
 * returns the first of them or lets the RepositoryLogFileIndex choose among them for the path. A
 * branch with no known commits yields null, which the operation documents as a 204 response.
 */
package com.melnevo.service.commits;

import com.melnevo.core.index.CommitDescriptorIndex;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.repository.RepositoryLogFileIndex;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.jspecify.annotations.Nullable;

/**
 * Provides access to the initial commit of a certain branch.
 */
@Path("api/projects/{project}/initial-commit-finder/{branch}")
public class InitialCommitFinderService extends ApiBase {

	/** Returns the initial commit which added the file at the given path. */
	@GET
	@Operation(description = "Returns the initial commit which added the file at the given path.")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@ApiResponse(responseCode = "204", description = "If there is no commit known for the given branch")
	public @Nullable CommitDescriptor findInitialCommit(@PathParam("branch")
														@Parameter(description = "The branch to find the first commit for") String branch,
														@QueryParam("uniformPath")
														@Parameter(description = "The path of the file") UniformPath uniformPath)
			throws StorageException {
		CommitDescriptorIndex commitDescriptorIndex = openProjectIndex(CommitDescriptorIndex.class, null);
		RepositoryLogFileIndex repositoryLogFileIndex = openProjectIndex(RepositoryLogFileIndex.class, null);

		// Parent links are not needed here, so each ParentedCommitDescriptor is reduced to its
		// commit before the list is used.
		List<CommitDescriptor> commitsOnBranch = CollectionUtils.map(
				commitDescriptorIndex.getCommitsForBranch(branch), ParentedCommitDescriptor::getCommit);

		// This check runs before the path lookup, so getOldestCommitForPath is never called with
		// an empty commit list.
		if (commitsOnBranch.isEmpty()) {
			return null;
		}

		// JAX-RS passes null when the uniformPath query parameter is absent; in that case the
		// result is the first element of the list as returned by the index, without consulting the
		// file index.
		if (uniformPath != null) {
			return repositoryLogFileIndex.getOldestCommitForPath(commitsOnBranch, uniformPath);
		} else {
			return commitsOnBranch.getFirst();
		}
	}
}
