package com.melnevo.service.commits;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.melnevo.core.permissions.ServicePermissions;
import com.melnevo.core.user.User;
import com.melnevo.core.user.UserInfo;
import org.solmerio.engine.index.shared.ECommitType;
import com.melnevo.index.repository.RepositoryLogFileUtils;
import com.melnevo.index.user.UserAliasLookup;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.QueryParam;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.NonNull;

/** Used to filter repository logs using parameters in the URI query. */
public class RepositoryLogFilter extends RepositoryLogFilterBase {

	final static String FILTER_USERS_PARAMETER = "users";

	/** Metadata. */
	@Parameter(description = "User names to filter for.")
	@QueryParam(FILTER_USERS_PARAMETER)
	private Set<String> users;

	/** Metadata. */
	@Parameter(description = "Group names to filter for.")
	@QueryParam("groups")
	private Set<String> groups;

	/** Metadata. */
	@Parameter(description = "Whether we want to filter for spec items or code.")
	@QueryParam("specItemEntriesOnly")
	private boolean specItemEntriesOnly;

	/** Metadata. */
	@Parameter(description = "Commit messages to filter for.")
	@QueryParam("commit-messages")
	private Set<String> commitMessages;

	/**
	 * The filtered revisions specified by the exclusion parameter. Not part of the user interface.
	 */
	@Hidden
	private Set<String> filteredRevisions;

	/** The contributors to filter for, i.e. normalized full names. */
	@Hidden
	private Set<String> resolvedUsers;

	/** Whether the log entries are filtered by the data privacy settings. */
	@Hidden
	private boolean doFilterByDataPrivacySettings = false;

	/**
	 * The utils providing access to data in the storage system. Might be null, only if
	 * doFilterByDataPrivacySettings is false.
	 */
	@Hidden
	private GlobalStorageSystem storageSystem;

	/**
	 * The permissions, might be null only if doFilterByDataPrivacySettings is false.
	 */
	@Hidden
	private ServicePermissions permissions;

	/** The current user. */
	@Hidden
	private User user;

	/** Takes care of resolving/merging user aliases. */
	@Hidden
	private UserAliasLookup userAliasLookup;

	/** Cache of known user names. */
	@Hidden
	private LoadingCache<String, Boolean> userCache;

	/** Cache of known group names. */
	@Hidden
	private LoadingCache<String, Boolean> groupCache;

	public RepositoryLogFilter() {
		// necessary for JAX-RS.
	}

	/**
	 * Filter doing no actual filtering, only removing commit entries that do not belong to the
	 * currently selected branch.
	 */
	public RepositoryLogFilter(UserAliasLookup userAliasLookup) {
		// Delegates with empty revision, user and group sets, so the user, group and revision
		// steps of the filter remove nothing; the commit type set stays empty until
		// setFilteringOptions fills it with all types.
		this(CollectionUtils.emptySet(), CollectionUtils.emptySet(), userAliasLookup, CollectionUtils.emptySet());
	}

	/**
	 * Constructor for a filter that only keeps log entries of the given commit types.
	 */
	public RepositoryLogFilter(UserAliasLookup userAliasLookup, Set<ECommitType> commitTypes) {
		// The delegated constructor sets commitTypes to a new empty set; the assignment below must
		// follow it, or the given types would be overwritten.
		this(CollectionUtils.emptySet(), CollectionUtils.emptySet(), userAliasLookup, CollectionUtils.emptySet());
		this.commitTypes = commitTypes;
	}

	/**
	 * Constructor. User names must be sanitized, e.g. using {@link UserAliasLookup#resolveUserFullName}. They must be
	 * provided in terms of their normalized full names (e.g. "Jane Doe" as opposed to "janedoe").
	 */
	RepositoryLogFilter(Set<String> filteredRevisions, Set<String> users, UserAliasLookup userAliasLookup,
			Set<String> groups) {
		this.filteredRevisions = filteredRevisions;
		this.userAliasLookup = userAliasLookup;
		// Names are resolved once here, so the filter stays fixed for the lifetime of this
		// instance; later changes to the users set are not seen by resolvedUsers.
		this.resolvedUsers = CollectionUtils.mapToSet(users, userAliasLookup::resolveUserFullName);
		// A mutable set, because setFilteringOptions adds every commit type to it when it is still
		// empty.
		this.commitTypes = new HashSet<>();

		this.groups = groups;
		this.users = users;
		// Caches whether a name contains any user filter, case-insensitively, so each distinct
		// author name is matched against the filters only once. With users {"doe"}, the key "Jane
		// Doe" loads true.
		this.userCache = CacheBuilder.newBuilder().build(new CacheLoader<>() {
			@Override
			public @NonNull Boolean load(@NonNull String key) {
				// The loader reads the users set captured at construction time, not the field, so
				// a later reassignment of the field has no effect on this cache.
				return users.stream().anyMatch(userFilter -> StringUtils.containsIgnoreCase(key, userFilter));
			}
		});
		// Same caching scheme for group ids: a group matches when it contains any group filter,
		// case-insensitively.
		this.groupCache = CacheBuilder.newBuilder().build(new CacheLoader<>() {
			@Override
			public @NonNull Boolean load(@NonNull String key) {
				return groups.stream().anyMatch(groupFilter -> StringUtils.containsIgnoreCase(key, groupFilter));
			}
		});
	}

	/** Checks whether the filtering criteria denotes filtering for spec items and not code. */
	public boolean isSpecItemEntriesOnly() {
		return specItemEntriesOnly;
	}

	/**
	 * Sets the filtering options for this filter.
	 */
	public void setFilteringOptions(UserAliasLookup userAliasLookup) {
		// Passes an empty revision set and an empty branch name; this only affects results if
		// excludeOtherBranches is set.
		setFilteringOptions(CollectionUtils.emptySet(), userAliasLookup, "");
	}

	/**
	 * Sets filtering options for this filter.
	 *
	 * @param filteredRevisions the revisions that should be filtered out
	 * @param userAliasLookup   groups the users
	 * @param filteringBranchName the branch currently selected in Melnevo.
	 */
	public void setFilteringOptions(Set<String> filteredRevisions, UserAliasLookup userAliasLookup,
			String filteringBranchName) {
		this.filteredRevisions = filteredRevisions;
		this.userAliasLookup = userAliasLookup;
		this.filteringBranchName = filteringBranchName;
		// Unlike the package-private constructor, this resolves through resolveUser and keeps the
		// alias itself when no user is found, so an unknown name still matches by its literal
		// text.
		resolvedUsers = CollectionUtils.mapToSet(users,
				alias -> userAliasLookup.resolveUser(alias).map(User::getFullName).orElse(alias));

		// An empty commitTypes means "all types": filling it here keeps
		// removeCommitsFromUnmatchedTypes from dropping every entry, since an intersection with an
		// empty set is always empty.
		if (commitTypes.isEmpty()) {
			commitTypes.addAll(CollectionUtils.asHashSet(ECommitType.values()));
		}

		// The caches are rebuilt because the earlier ones may have been built on the JAX-RS path
		// with no constructor at all; the loaders read the users and groups fields, which must be
		// set by then.
		this.userCache = CacheBuilder.newBuilder().build(new CacheLoader<>() {
			@Override
			public @NonNull Boolean load(@NonNull String key) {
				return users.stream().anyMatch(userFilter -> StringUtils.containsIgnoreCase(key, userFilter));
			}
		});
		this.groupCache = CacheBuilder.newBuilder().build(new CacheLoader<>() {
			@Override
			public @NonNull Boolean load(@NonNull String key) {
				return groups.stream().anyMatch(groupFilter -> StringUtils.containsIgnoreCase(key, groupFilter));
			}
		});
	}

	/** Sets the options of the RepositoryLogFilter that filter by privacy. */
	public void setPrivacyRelatedFilteringInfo(boolean filterByDataPrivacySettings, GlobalStorageSystem storageSystem,
											   ServicePermissions permissions, User user) {
		this.doFilterByDataPrivacySettings = filterByDataPrivacySettings;
		this.storageSystem = storageSystem;
		this.permissions = permissions;
		this.user = user;
	}

	/**
	 * Applies the filter to the given log entries, i.e. returns a new list with only those log entries that are deemed
	 * relevant by the filter. Removes <code>null</code> entries in the original collection.
	 */
	public List<ExtendedRepositoryLogEntry> filter(List<ExtendedRepositoryLogEntry> logEntries)
			throws StorageException {
		// The attribute filter runs after the generic filters, including the privacy filter, so it
		// only sees entries that have already passed them.
		List<ExtendedRepositoryLogEntry> relevantEntries = getRelevantLogEntries(logEntries);
		// A null attribute is treated like IS_ANY_COMMIT.
		if (commitAttribute == null) {
			return relevantEntries;
		}
		return switch (commitAttribute) {
			case IS_ANY_COMMIT -> relevantEntries;
			case HAS_FINDINGS_CHURN ->
				CollectionUtils.filter(relevantEntries, entry -> entry.findingChurnCount().hasFindingsChurn());
			case HAS_ALERTS -> CollectionUtils.filter(relevantEntries, entry -> entry.alertsCount() > 0);
		};
	}

	/**
	 * @return the non-{@code null} log entries which are relevant for this filter.
	 */
	private List<ExtendedRepositoryLogEntry> getRelevantLogEntries(List<ExtendedRepositoryLogEntry> logEntries)
			throws StorageException {
		// Works on a new list without null entries, so the in-place removals below do not change
		// the caller's list.
		List<ExtendedRepositoryLogEntry> result = CollectionUtils.filterNullEntries(logEntries);

		removeFilteredRevisions(result);
		removeLogEntriesOfUnmatchedAuthors(result);
		removeLogEntriesOfAuthorsOfUnmatchedGroups(result);
		removeCommitsFromUnmatchedTypes(result);
		removeLogEntriesOfUnmatchedCommitMessages(result);
		excludeCommitsOfOtherBranches(result);
		excludeEmptyCommits(result);

		// Privacy filtering runs last, so it only has to process the entries that survive the
		// cheaper filters.
		return filterByDataPrivacySettings(result);
	}

	/** Removes the log entries of revisions that should be filtered out. */
	private void removeFilteredRevisions(List<ExtendedRepositoryLogEntry> logEntries) {
		if (logEntries.isEmpty()) {
			return;
		}
		logEntries.removeIf(logEntry -> {
			// Revisions are matched by the commit timestamp written as a decimal string; the set
			// must hold timestamps in that form, as getFilteredRevisions in the range service
			// builds them.
			return filteredRevisions.contains(String.valueOf(logEntry.logEntry().getTimestamp()));
		});
	}

	/**
	 * Removes those log entries that do not correspond to the {@link #commitMessages}.
	 */
	private void removeLogEntriesOfUnmatchedCommitMessages(List<ExtendedRepositoryLogEntry> logEntries) {
		if (commitMessages == null || commitMessages.isEmpty()) {
			return;
		}

		// An entry survives only if its message contains every given text, case-insensitively; one
		// missing text removes it. A null message counts as empty, so it fails any non-empty text.
		logEntries.removeIf(logEntry -> commitMessages.stream()
				.anyMatch(commitMessage -> !StringUtils.containsIgnoreCase(
						StringUtils.emptyIfNull(logEntry.getMessage()), commitMessage)));
	}

	/**
	 * Removes those log entries that do not correspond to the {@link #users} and {@link #resolvedUsers}.
	 */
	private void removeLogEntriesOfUnmatchedAuthors(List<ExtendedRepositoryLogEntry> logEntries) {
		// Assumes users is non-null, which holds when it was set by a constructor or bound from
		// the query by JAX-RS.
		if (users.isEmpty()) {
			return;
		}

		logEntries.removeIf(logEntry -> {
			String author = logEntry.getAuthor();
			UserInfo authorInfo = userAliasLookup.resolveAuthorOf(logEntry)
					.map(UserInfo::forUser)
					.orElseGet(() -> UserInfo.unresolved(author));

			// An entry is kept if the resolved username, the resolved display name, or the raw
			// author string matches; it is removed only if all three fail.
			if (authorInfo.username() != null && userCache.getUnchecked(authorInfo.username())) {
				return false;
			}
			if (resolvedUsers.contains(authorInfo.displayName())) {
				return false;
			}
			return !userCache.getUnchecked(author);
		});
	}

	/**
	 * Removes those log entries that do not correspond to the {@link #groups}.
	 */
	private void removeLogEntriesOfAuthorsOfUnmatchedGroups(List<ExtendedRepositoryLogEntry> logEntries) {
		if (groups.isEmpty()) {
			return;
		}

		logEntries.removeIf(logEntry -> {
			User user = userAliasLookup
					.resolveAuthorOf(logEntry)
					.orElse(null);
			// An author who cannot be resolved to a user has no groups, so the entry is removed
			// whenever a group filter is active.
			if (user != null) {
				Set<String> groups = user.getGroupIds();
				return groups.stream().noneMatch(group -> groupCache.getUnchecked(group));
			}
			return true;
		});
	}


	/**
	 * Returns a new list only containing those elements of the given list that comply with the data protection settings
	 * of the project.
	 */
	private List<ExtendedRepositoryLogEntry> filterByDataPrivacySettings(List<ExtendedRepositoryLogEntry> logEntries)
		throws StorageException {
		// The empty check skips the storage access when there is nothing to filter.
		if (doFilterByDataPrivacySettings && !logEntries.isEmpty()) {
			return RepositoryLogFileUtils
				.applyDataPrivacyFilterToLog(logEntries, storageSystem, permissions, user, userAliasLookup);
		}

		return logEntries;
	}
}
