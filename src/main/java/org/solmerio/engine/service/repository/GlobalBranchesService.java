/*
 * Serves branch queries that span several projects under api/branches. Each endpoint first narrows
 * the requested project IDs to those the caller may see. For each remaining project it opens that
 * project's indexes through serviceInfo and lets the single-project helpers in
 * ProjectBranchesService or ProjectRecentBranchesService compute the result. It then combines the
 * results: branch sets are unioned, recent-branch lists are joined without duplicates, and for the
 * default branch one project's answer is picked.
 */
package org.solmerio.engine.service.repository;

import com.melnevo.core.permissions.PermissionUtils;
import com.melnevo.index.user.UserRecentlyInteractedBranchesIndex;

import jakarta.ws.rs.Path;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import com.melnevo.core.index.CommitDescriptorIndex;
import com.melnevo.index.repository.ProjectRepositoryChangeIndex;
import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.repository.BranchesInfo;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Returns the known branches for multiple projects as a single {@link BranchesInfo} object
 */
@Path("api/branches")
public class GlobalBranchesService extends ApiBase implements IGlobalBranchesServiceApi {

	/**
	 * The early return for no visible projects is required, because getBranchesInfo reduces the
	 * per-project list with get() and would throw on an empty list.
	 */
	@Override
	public BranchesInfo getGlobalBranchesGetRequest(List<PublicProjectId> projectIds,
			BranchesServiceRequestOptions branchesServiceRequestOptions) throws StorageException {
		List<? extends IProjectId> projects = PermissionUtils
				.getVisibleProjectIds(getGlobalStorageSystem(), getPermissions(), projectIds);
		if (projects.isEmpty()) {
			return new BranchesInfo();
		}

		String username = getUser().getUsername();
		BranchesInfo mergedBranchesInfo = getBranchesInfo(projects, username, branchesServiceRequestOptions.isOnlyLive());

		// Sorting and paging run once on the merged result, so start-offset and limit count across
		// all projects together, not per project.
		return ProjectBranchesService.getSortedAndPaginatedBranchesInfo(mergedBranchesInfo, branchesServiceRequestOptions);
	}

	@Override
	public String getGlobalDefaultBranchGetRequest(List<PublicProjectId> projectIds) throws StorageException {
		// An empty project list is widened to all primary public projects before the visibility
		// check.
		if (projectIds.isEmpty()) {
			projectIds = getIndexLayer().openProjectIndex().getAllPrimaryPublicProjectIds();
		}
		
		// This drops any project that cannot be resolved (orElse(false)) or that is currently
		// being deleted, so no index is opened for it.
		projectIds = CollectionUtils.filterWithException(projectIds, projectId -> 
					getIndexLayer().openProjectIndex()
						.tryResolveProject(projectId)
						.map(projectInfo -> !projectInfo.isDeleting())
						.orElse(false));
		

		List<PublicProjectId> projects = PermissionUtils
				.getVisibleProjectIds(getGlobalStorageSystem(), getPermissions(), projectIds);
		if (projects.isEmpty()) {
			// A null entity makes JAX-RS answer 204, which the interface documents as "no visible
			// projects".
			return null;
		}

		List<String> defaultBranchNamesList = CollectionUtils
				.mapWithException(projects, projectId -> serviceInfo
						.getProjectStorageSystem(projectId).openProjectIndex(CommitDescriptorIndex.class, null)
						.getDefaultBranchName());

		// Projects can name different default branches, but only one name from the list is
		// returned.
		return CollectionUtils.getAny(defaultBranchNamesList);
	}

	@Override
	public List<String> getGlobalRecentBranchesGetRequest(List<PublicProjectId> projectIds) throws StorageException {
		List<PublicProjectId> projects = PermissionUtils
				.getVisibleProjectIds(getGlobalStorageSystem(), getPermissions(), projectIds);
		if (projects.isEmpty()) {
			return CollectionUtils.emptyList();
		}

		List<List<String>> recentBranches = CollectionUtils.mapWithException(projects, project -> {
			ProjectRepositoryChangeIndex projectRepositoryChangeIndex = serviceInfo
					.getProjectStorageSystem(project).openProjectIndex(ProjectRepositoryChangeIndex.class, null);
			UserRecentlyInteractedBranchesIndex userRecentlyInteractedBranchesIndex = serviceInfo
					.getProjectStorageSystem(project).openProjectIndex(UserRecentlyInteractedBranchesIndex.class, null);

			ProjectRepositoryChangeIndex.ProjectRepositoryStatus repositoryStatus = projectRepositoryChangeIndex.getRepositoryStatus();

			return ProjectRecentBranchesService.getRecentBranches(
					getPermissions(), userRecentlyInteractedBranchesIndex, repositoryStatus, getUser());
		});
		// The lists are joined in project order, and distinct keeps the first occurrence of each
		// name; for example [a, b] and [b, c] give [a, b, c].
		return recentBranches.stream().flatMap(Collection::stream).distinct().collect(Collectors.toList());
	}

	/**
	 * The caller must pass a non-empty list. With a single project, the reduce returns that
	 * project's BranchesInfo without merging it.
	 */
	private BranchesInfo getBranchesInfo(List<? extends IProjectId> projects, String username, boolean isOnlyLive) throws StorageException{
		List<BranchesInfo> branchesMap = CollectionUtils.mapWithException(projects, project -> {
			ProjectRepositoryChangeIndex projectRepositoryChangeIndex = serviceInfo
					.getProjectStorageSystem(project).openProjectIndex(ProjectRepositoryChangeIndex.class,
							/* version */null);

			return ProjectBranchesService
					.getBranchesInfo(getPermissions(), isOnlyLive, projectRepositoryChangeIndex, username);
		});

		return branchesMap.stream().reduce(GlobalBranchesService::mergeBranchesInfo).get();
	}

	/**
	 * Unions each category from both inputs and then makes them exclusive with the precedence
	 * live, then deleted, then anonymous; virtual branches are not filtered. For example, if x is
	 * live in first and deleted in second, it ends up only in live; if y is anonymous in first and
	 * deleted in second, it ends up only in deleted.
	 */
	private static BranchesInfo mergeBranchesInfo(BranchesInfo first, BranchesInfo second) {
		Set<String> mergedLiveBranches = CollectionUtils
				.unionSet(first.getLiveBranches(), second.getLiveBranches());
		Set<String> mergedDeletedBranches = CollectionUtils
				.unionSet(first.getDeletedBranches(), second.getDeletedBranches());
		Set<String> mergedAnonymousBranches = CollectionUtils
				.unionSet(first.getAnonymousBranches(), second.getAnonymousBranches());
		Set<String> mergedVirtualBranches = CollectionUtils
				.unionSet(first.getVirtualBranches(), second.getVirtualBranches());

		// Live branches are removed from both other sets first. The anonymous set is then cleaned
		// against the already-cleaned deleted set.
		mergedDeletedBranches.removeAll(mergedLiveBranches);
		mergedAnonymousBranches.removeAll(mergedLiveBranches);
		mergedAnonymousBranches.removeAll(mergedDeletedBranches);

		BranchesInfo mergedBranchesInfo = new BranchesInfo();
		if (!mergedLiveBranches.isEmpty()) {
			mergedBranchesInfo.addLiveBranches(mergedLiveBranches);
		}
		if (!mergedDeletedBranches.isEmpty()) {
			mergedBranchesInfo.addDeletedBranches(mergedDeletedBranches);
		}
		if (!mergedAnonymousBranches.isEmpty()) {
			mergedBranchesInfo.addAnonymousBranches(mergedAnonymousBranches);
		}
		if (!mergedVirtualBranches.isEmpty()) {
			mergedBranchesInfo.addVirtualBranches(mergedVirtualBranches);
		}
		return mergedBranchesInfo;
	}
}
