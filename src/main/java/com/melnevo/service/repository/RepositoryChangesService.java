/*
 * REST endpoints that list repository change entries for a project, either from the project-wide
 * change index or from the index of one named repository. The four endpoints differ only in which
 * index they open and which of two helpers they call. getAllChanges returns either the whole index
 * or the entries of one resolved commit. getSingleRevisionChanges builds a file key from path,
 * revision and branch and looks entries up by it. Each request opens its index anew, so no state
 * is kept between calls, and every endpoint needs project view permission.
 */
package com.melnevo.service.repository;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.repository.ProjectRepositoryChangeIndex;
import com.melnevo.index.repository.RepositoryChangeEntry;
import org.solmerio.engine.index.repository.RepositoryChangeIndex;
import com.melnevo.index.repository.RepositoryChangeIndexBase;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.Collection;
import java.util.List;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * The {project} segment is not bound by any parameter in this class; the methods reach project
 * data only through the ApiBase index helpers.
 */
@Path("api/projects/{project}/repository/changes")
public class RepositoryChangesService extends ApiBase {

	/** Returns all changes in the given project at the given commit. */
	@GET
	@Operation(summary = "Return all repository changes", description = """
			Returns all changes in the project at the specified commit.""", tags = "Project")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public Collection<RepositoryChangeEntry> getChanges(
			@QueryParam("t") @Parameter(description = "Commit for which the data should be provided.") UnresolvedCommitDescriptor commit)
			throws StorageException {
		// The project-wide index is opened here, so the result covers every repository of the
		// project rather than a single one.
		RepositoryChangeIndexBase repositoryChangeIndex = openProjectRepositoryChangeIndex();
		return getAllChanges(commit, repositoryChangeIndex);
	}

	/** Returns all changes in the given project at the given commit in the given repository. */
	@GET
	@Operation(summary = "Return all changes in the given repository", description = """
			Returns all changes in the specified repository at the specified commit.""",
			tags = "Project")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Path("repository/{repository}")
	public Collection<RepositoryChangeEntry> getRepositoryChanges(
			@PathParam("repository") String repository,
			@QueryParam("t") @Parameter(description = "Commit for which the data should be provided.") UnresolvedCommitDescriptor commit)
			throws StorageException {
		// The repository path segment is not validated here; it only selects the index name, so an
		// unknown name is handled by whatever the index lookup does.
		RepositoryChangeIndexBase repositoryChangeIndex = openSingleRepositoryChangeIndex(repository);
		return getAllChanges(commit, repositoryChangeIndex);
	}

	/** Returns the change associated with the given path and revision */
	@GET
	@Operation(summary = "Return repository changes for path/revision", description = """
			Returns the changes in the project for the specified path at the specified revision.""", tags = "Project")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Path("revision")
	public Collection<RepositoryChangeEntry> getChangesForRevision(
			@QueryParam("path") @Parameter(required = true) UniformPath path,
			@QueryParam("revision") @Parameter(required = true) String revision,
			@QueryParam("branch") @Parameter(required = true) String branch) throws StorageException {
		RepositoryChangeIndexBase repositoryChangeIndex = openProjectRepositoryChangeIndex();
		return getSingleRevisionChanges(path, revision, branch, repositoryChangeIndex);
	}

	/** Returns the change associated with the given path and revision */
	@GET
	@Operation(summary = "Return repository changes for path/revision in the given repository", description = """
			Returns the changes in the specified repository for the specified path at the specified revision.""", tags = "Project")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Path("repository/{repository}/revision")
	public Collection<RepositoryChangeEntry> getRepositoryChangesForRevision(
			@PathParam("repository") String repository,
			@QueryParam("path") @Parameter(required = true) UniformPath path,
			@QueryParam("revision") @Parameter(required = true) String revision,
			@QueryParam("branch") @Parameter(required = true) String branch) throws StorageException {
		RepositoryChangeIndexBase repositoryChangeIndex = openSingleRepositoryChangeIndex(repository);
		return getSingleRevisionChanges(path, revision, branch, repositoryChangeIndex);
	}

	/**
	 * Shared by both listing endpoints, so the index argument alone decides project-wide versus
	 * single-repository scope.
	 */
	private Collection<RepositoryChangeEntry> getAllChanges(UnresolvedCommitDescriptor commit,
			RepositoryChangeIndexBase repositoryChangeIndex) throws StorageException {
		// A missing "t" parameter gives a null commit, which takes the same branch as an explicit
		// default head: the full index is returned without resolving any commit.
		if (commit == null || commit.isDefaultAtHead()) {
			return repositoryChangeIndex.getChanges();
		} else {
			// Any other commit is resolved exactly first, and only the entries recorded for that
			// commit are returned.
			return repositoryChangeIndex.getEntriesForCommit(resolveExact(commit));
		}
	}

	/**
	 * Static because it uses no service state; the caller supplies the index that was already
	 * opened for the right scope.
	 */
	private static List<RepositoryChangeEntry> getSingleRevisionChanges(UniformPath path, String revision, String branch,
			RepositoryChangeIndexBase repositoryChangeIndex) throws StorageException {
		// The key is built by the index base class, so path, revision and branch are encoded the
		// same way the index encodes them when it stores entries.
		String key = RepositoryChangeIndexBase.makeFileKey(path, revision, branch);

		// Substring to remove the prefix of the file key
		return repositoryChangeIndex.getEntries(List.of(key.substring(6)), true);
	}

	/**
	 * Opening it as the concrete project index type lets the listing and revision endpoints share
	 * this call.
	 */
	private ProjectRepositoryChangeIndex openProjectRepositoryChangeIndex() throws StorageException {
		return openProjectIndex(ProjectRepositoryChangeIndex.class, null);
	}

	/**
	 * Each repository has its own index, so the repository name is turned into an index name and
	 * the three-argument overload is used.
	 */
	private RepositoryChangeIndex openSingleRepositoryChangeIndex(String repository) throws StorageException {
		return openProjectIndex(RepositoryChangeIndex.class,
				RepositoryChangeIndex.getIndexName(repository), null);
	}
}
