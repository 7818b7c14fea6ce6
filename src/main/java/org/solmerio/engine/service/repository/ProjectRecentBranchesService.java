/*
 * Keeps a per-user list of recently visited branches for a project. A POST records a branch name
 * with the current time in the user's recently-interacted-branches index. A GET reads that list
 * back, keeps only branches that are live and visible to the user, and caps it at
 * MAX_RECENT_BRANCHES. Visibility comes from ProjectBranchesService.getLiveBranches, and the
 * static getRecentBranches is also called from there, so both services apply the same filter.
 */
package org.solmerio.engine.service.repository;

import com.melnevo.core.permissions.ServicePermissions;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.core.user.User;
import com.melnevo.index.user.UserRecentlyInteractedBranchesIndex;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.cache.Cache;
import com.melnevo.service.framework.cache.etag.AnalysisStateContributor;
import com.melnevo.service.framework.cache.etag.RequestContributor;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;

import java.util.List;
import java.util.stream.Collectors;

import com.melnevo.index.repository.ProjectRepositoryChangeIndex;
import com.melnevo.index.repository.ProjectRepositoryChangeIndex.ProjectRepositoryStatus;
import org.solmerio.engine.persistence.store.StorageException;
import com.melnevo.service.base.ApiBase;

/**
 * A project-scoped service to read and modify user-specific branch data
 */
@Path("api/projects/{project}/recent-branches")
public class ProjectRecentBranchesService extends ApiBase {

	/** The maximum number of recent branches returned. */
	public static final int MAX_RECENT_BRANCHES = 5;

	/**
	 * GET-based handler for retrieving recent branch information.
	 */
	@GET
	@Operation(summary = "Get recent branches", description = "Returns the recently visited branches.", tags = "Project")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Cache(maxAge = 1, eTagContributors = { AnalysisStateContributor.class, RequestContributor.class,
			UserRecentlyInteractedBranchesAnalysisStateContributor.class })
	public List<String> getRecentBranches() throws StorageException {
		ProjectRepositoryChangeIndex projectRepositoryChangeIndex = openProjectIndex(
				ProjectRepositoryChangeIndex.class, null);

		UserRecentlyInteractedBranchesIndex userRecentlyInteractedBranchesIndex = openProjectIndex(
				UserRecentlyInteractedBranchesIndex.class, null);
		ProjectRepositoryStatus repositoryStatus = projectRepositoryChangeIndex.getRepositoryStatus();
		return getRecentBranches(getPermissions(), userRecentlyInteractedBranchesIndex, repositoryStatus, getUser());
	}

	/**
	 * POST handler for adding a visited branch.
	 */
	@POST
	@Path("{branchName}")
	@Operation(summary = "Mark branch as visited", description = "Adds the given branch to the list of recently viewed branches.")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public void registerVisitedBranch(@PathParam("branchName") String branchName) throws StorageException {
		UserRecentlyInteractedBranchesIndex userRecentlyInteractedBranchesIndex = openProjectIndex(
				UserRecentlyInteractedBranchesIndex.class, null);

		// The branch name is stored as given, with no check that it exists or is visible, so stale
		// or hidden names are removed only when the list is read.
		userRecentlyInteractedBranchesIndex.registerInteractedBranch(getUser(), branchName,
				System.currentTimeMillis());
	}

	/**
	 * Returns the recent branches of the user that are live branches.
	 */
	public static List<String> getRecentBranches(ServicePermissions servicePermissions,
			UserRecentlyInteractedBranchesIndex userRecentlyInteractedBranchesIndex,
			ProjectRepositoryStatus repositoryStatus, User currentUser) throws StorageException {
		// The live set is computed once, because the method reference binds to the set that
		// getLiveBranches returns. Filtering runs before the limit, so deleted or hidden entries
		// don't take up slots. For example, if the index returns [a, gone, b, c, d, e, f] and
		// "gone" is deleted, the result is [a, b, c, d, e].
		return userRecentlyInteractedBranchesIndex.getRecentlyInteractedBranches(currentUser).stream()
				.filter(ProjectBranchesService.getLiveBranches(servicePermissions, repositoryStatus,
						currentUser.getUsername())::contains)
				.limit(MAX_RECENT_BRANCHES).collect(Collectors.toList());
	}
}
