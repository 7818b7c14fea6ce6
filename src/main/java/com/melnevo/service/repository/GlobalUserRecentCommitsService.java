/*
 * Returns the current user's newest commits across all projects they can see, at most five in
 * total. For each visible project it reads the commit descriptors the user recently committed and
 * fetches their repository log entries. Null entries and pre-commit branches are dropped, and the
 * rest are expanded with user aliases into extended entries. The entries from all projects are
 * tagged with their project id, sorted by commit timestamp with the newest first, and cut to five.
 */
package com.melnevo.service.repository;

import com.fasterxml.jackson.annotation.JsonProperty;
import org.solmerio.engine.index.core.CommitResolvingStorageSystem;
import com.melnevo.core.permissions.PermissionUtils;
import org.solmerio.engine.index.repository.PreCommitUtils;
import com.melnevo.core.user.User;
import com.melnevo.core.utils.TimestampedInteraction;
import com.melnevo.index.repository.RepositoryLogEntry;
import com.melnevo.index.repository.RepositoryLogEntryAggregate;
import com.melnevo.index.repository.RepositoryLogIndex;
import com.melnevo.index.user.UserAliasLookup;
import com.melnevo.index.user.UserRecentlyCommittedCommitsIndex;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.commits.ExtendedRepositoryLogEntry;
import com.melnevo.service.commits.LogEntryResolver;
import com.melnevo.service.framework.authorization.RequiresNoPermission;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.jspecify.annotations.NonNull;

/**
 * Retrieves recent commits.
 */
@Path("api/recent/commits")
public class GlobalUserRecentCommitsService extends ApiBase {

	/**
	 * The cap is applied twice, once per project before the lookup and once on the merged list.
	 * For example, with three projects up to 15 candidates are gathered and the 5 newest are kept.
	 */
	private static final int MAX_RECENT_COMMITS = 5;

	/**
	 * Gets the most recent commits of the current user across all visible projects.
	 */
	@GET
	@Operation(summary = "Get recent commits", description = "Returns the recently committed commits.", tags = "Project")
	@RequiresNoPermission
	public @NonNull List<RepositoryLogEntryWithProject> getRecentCommits() throws StorageException {
		List<PublicProjectId> projects = PermissionUtils.getVisibleProjectIds(getGlobalStorageSystem(),
				getPermissions(), List.of());
		// When no project is visible, the method returns before building the alias lookup or
		// opening any project index.
		if (projects.isEmpty()) {
			return CollectionUtils.emptyList();
		}

		// A single alias lookup, built from the global storage, is shared by every project's
		// resolver.
		UserAliasLookup userAliasLookup = UserAliasLookup.createInstance(serviceInfo.getGlobalStorageSystem());

		List<RepositoryLogEntryWithProject> globalRecentCommits = new ArrayList<>();
		for (PublicProjectId projectId : projects) {
			CommitResolvingStorageSystem projectStorageSystem = serviceInfo.getProjectStorageSystem(projectId);
			List<CommitDescriptor> recentCommits = getRecentCommits(projectStorageSystem, getUser());

			// The pre-commit filter runs after the per-project limit, so a project can contribute
			// fewer than five entries even when it holds more commits.
			List<RepositoryLogEntry> entries = projectStorageSystem
					.openProjectIndex(RepositoryLogIndex.class, null)
					.getEntries(recentCommits).stream()
					// getEntries may produce null entries
					.filter(Objects::nonNull)
					.filter(entry -> !PreCommitUtils.isPreCommitBranch(entry.getCommit())).map(
							RepositoryLogEntryAggregate::toAggregateLogEntryWithPrimaryConnector)
					.toList();

			List<ExtendedRepositoryLogEntry> extendedEntries = LogEntryResolver.of(userAliasLookup,
					projectStorageSystem, projectId, serviceInfo.getIndexLayer())
					.resolveExtendedRepositoryLogEntry(entries, null);

			for (ExtendedRepositoryLogEntry entry : extendedEntries) {
				globalRecentCommits.add(new RepositoryLogEntryWithProject(projectId, entry));
			}
		}

		// Stream sorting is stable, so entries with equal timestamps keep the project iteration
		// order.
		return globalRecentCommits.stream()
				.sorted(Comparator.comparing(RepositoryLogEntryWithProject::getTimestamp).reversed())
				.limit(MAX_RECENT_COMMITS).toList();
	}

	private static @NonNull List<CommitDescriptor> getRecentCommits(CommitResolvingStorageSystem projectStorageSystem,
																	 User user)
			throws StorageException {
		UserRecentlyCommittedCommitsIndex userRecentlyInteractedBranchesIndex = projectStorageSystem.openProjectIndex(
				UserRecentlyCommittedCommitsIndex.class, null);
		// The limit keeps the first five interactions in whatever order the index returns them.
		// Only their commit descriptors are kept, and the interaction timestamps are dropped.
		return userRecentlyInteractedBranchesIndex.getRecentCommits(user)
				.stream()
				.limit(MAX_RECENT_COMMITS)
				.map(TimestampedInteraction::identifier)
				.toList();
	}

	/**
	 * @param projectId ID the log entry belongs to
	 * @param logEntry  the log entry
	 */
	public record RepositoryLogEntryWithProject(
			@JsonProperty PublicProjectId projectId,
			@JsonProperty ExtendedRepositoryLogEntry logEntry
	) {
		/**
		 * The timestamp is read from the resolved log entry's commit and is used as the global
		 * sort key.
		 */
		long getTimestamp() {
			return logEntry.getCommit().getTimestamp();
		}
	}
}
