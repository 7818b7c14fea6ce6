/*
 * Searches the repository logs of several projects for a query matched against revisions and
 * commit messages, and returns the matching log entries for each project. The requested project
 * ids are first narrowed to those visible to the caller, so the endpoint itself requires no
 * permission. For each visible project, commits found by revision in the RepositoryRevisionIndex
 * and commits found by the commit search are merged and deduplicated. They are then loaded as
 * aggregates from the RepositoryLogIndex and resolved into ExtendedRepositoryLogEntry objects. One
 * UserAliasLookup is shared across all projects, and every visible project gets a key in the
 * result, even with an empty list.
 */
package com.melnevo.service.commits;

import com.melnevo.core.permissions.PermissionUtils;
import org.solmerio.engine.index.shared.IRepositoryLogEntry;
import com.melnevo.index.repository.RepositoryLogEntryAggregate;
import com.melnevo.index.repository.RepositoryLogIndex;
import com.melnevo.index.repository.RepositoryRevisionIndex;
import com.melnevo.index.user.UserAliasLookup;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresNoPermission;
import com.melnevo.service.search.SearchQuery;
import com.melnevo.service.search.SearchService;
import com.melnevo.service.search.result.CommitSearchFilter;
import com.melnevo.service.search.result.CommitSearchHit;
import com.melnevo.service.search.result.SearchHitBase;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiPredicate;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Resource for the repository log of multiple projects.
 */

@Path("api/repository-logs")
public class MultiProjectRepositoryLogService extends ApiBase {

	/** Returns the repository log entries of multiple projects matching the search query. */
	@GET
	@Operation(summary = "Get all repository log entries for revision of specific projects", description = "Returns repository log entries from specified projects for revision or commit message.")
	@RequiresNoPermission(description = "No permissions needed, as the service checks if all listed projects are visible to the user.")
	public Map<PublicProjectId, List<ExtendedRepositoryLogEntry>> getRepositoryLogForProjects(
			@QueryParam("projects") List<PublicProjectId> projectIds,
			@Parameter(required = true) @QueryParam("search-query") String searchQuery) throws StorageException {
		// Only the ids returned here are queried, so a requested project that is not visible gets
		// no key in the result map.
		List<PublicProjectId> projects = PermissionUtils.getVisibleProjectIds(getGlobalStorageSystem(),
				getPermissions(), projectIds);
		Map<PublicProjectId, List<ExtendedRepositoryLogEntry>> projectCommits = new HashMap<>();
		// The lookup is created once and reused for the commit search and the entry resolution of
		// every project.
		UserAliasLookup userAliasLookup = UserAliasLookup.createInstance(getGlobalStorageSystem());
		for (PublicProjectId projectId : projects) {
			ProjectStorageSystem projectStorageSystem = serviceInfo.getProjectStorageSystem(projectId);
			RepositoryRevisionIndex index = projectStorageSystem.openProjectIndex(
					RepositoryRevisionIndex.class, null);
			// Revision matches come from the first list of the index result; copying them into an
			// ArrayList makes room to append the message-search hits.
			List<CommitDescriptor> commitDescriptors = new ArrayList<>(
					index.getProcessedCommits(searchQuery).getFirstList());
			commitDescriptors.addAll(getCommitsByCommitMessage(searchQuery, projectId, userAliasLookup));
			// distinct keeps the first occurrence of each commit, so a commit found by both
			// revision and message appears once, with revision matches first; toList makes the
			// list unmodifiable from here on.
			commitDescriptors = commitDescriptors.stream().distinct().toList();

			List<RepositoryLogEntryAggregate> allLogEntryAggregates = getLogEntryAggregates(commitDescriptors,
					projectStorageSystem.openProjectIndex(
							RepositoryLogIndex.class, null));
			// The aggregates are resolved against this project's storage and the shared alias
			// lookup, producing one extended entry list for the project.
			List<ExtendedRepositoryLogEntry> extendedRepositoryLogEntries = LogEntryResolver.of(userAliasLookup,
							serviceInfo.getProjectStorageSystem(projectId),
							projectId, serviceInfo.getIndexLayer())
					.resolveRepositoryLogEntryAggregatesAsAggregatedEntries(allLogEntryAggregates, null);
			// The result is a HashMap, so its iteration order does not follow the order of the
			// requested project ids.
			projectCommits.put(projectId, extendedRepositoryLogEntries);
		}
		return projectCommits;
	}

	private List<CommitDescriptor> getCommitsByCommitMessage(String message, PublicProjectId projectId,
															 UserAliasLookup userAliasLookup) throws StorageException {
		InternalProjectId internalProjectId = getIndexLayer().resolveToInternalProjectId(projectId);
		// The filter is rebuilt for every project from the current user's name and permissions,
		// and the search applies it to decide which commit hits the user may see.
		BiPredicate<IProjectId, IRepositoryLogEntry> privacyFilter = new CommitSearchFilter(
				getGlobalStorageSystem(), getUser().getUsername(), getPermissions());
		// The query is parsed with COMMITS as its only query type, which is what allows every hit
		// to be cast to CommitSearchHit below.
		Set<SearchHitBase> searchHitBases = SearchService.searchInProject(projectId, internalProjectId,
				SearchQuery.parse(message, Collections.singleton(SearchQuery.EQueryType.COMMITS)),
				getIndexLayer(), privacyFilter, userAliasLookup);
		List<CommitDescriptor> results = new ArrayList<>();
		for (SearchHitBase searchHitBase : searchHitBases) {
			// The cast depends on the COMMITS-only query; a hit of any other type would raise a
			// ClassCastException and fail the whole request.
			CommitSearchHit commitSearchHit = (CommitSearchHit) searchHitBase;
			results.add(commitSearchHit.getCommitDescriptor());
		}
		return results;
	}

	private static List<RepositoryLogEntryAggregate> getLogEntryAggregates(List<CommitDescriptor> commits,
																		   RepositoryLogIndex index)
			throws StorageException {
		// An empty commit list returns an immutable empty list without opening a query on the
		// index.
		List<RepositoryLogEntryAggregate> result = List.of();
		if (!commits.isEmpty()) {
			result = index.getEntries(commits);
			// Null entries are removed, so the result can be shorter than the commit list and no
			// longer lines up with it by position; removeIf needs getEntries to return a mutable
			// list.
			result.removeIf(Objects::isNull);
		}
		return result;
	}
}
