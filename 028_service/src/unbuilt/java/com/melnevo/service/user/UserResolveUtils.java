package com.melnevo.service.user;

import com.melnevo.index.repository.RepositoryLogEntry;
import com.melnevo.index.user.UserAliasLookup;

import java.util.ArrayList;
import java.util.List;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Utilities around a specific {@link UserAliasLookup#resolveAuthorOf(RepositoryLogEntry)}
 * method that resolves a single or multiple user for the service layer.
 */
public final class UserResolveUtils {

	/**
	 * Resolves users for a list of repository log entries and returns an objects which contains
	 * a user together with the original log entry.
	 *
	 * @param entries           the given repository log entries
	 * @param commits           the list with the corresponding {@link ParentedCommitDescriptor}
	 * @param userAliasLookup   used to resolve the user for each repository log entry
	 * @return the resolved list with users together with the commits
	 */
	public static List<UserResolvedRepositoryLogEntry> resolveRepositoryLogEntryUsers(
			List<? extends RepositoryLogEntry> entries, List<ParentedCommitDescriptor> commits, UserAliasLookup userAliasLookup) {
		List<UserResolvedRepositoryLogEntry> result = new ArrayList<>();

		// Entries and commits are paired by position. A pair is skipped when either side is null,
		// so the result may be shorter than the input lists.
		CollectionUtils.forEach(entries, commits, (entry, commit) -> {
			if (entry != null && commit != null) {
				result.add(resolveRepositoryLogEntry(entry, commit, userAliasLookup));
			}
		});

		return result;
	}

	/**
	 * Resolves user for a repository log entry and returns an object which contains the user together with the original
	 * log entry.
	 * @param entry             the given repository log entry
	 * @param commit            the {@link ParentedCommitDescriptor} corresponding to the entry
	 * @param userAliasLookup   used to resolve the user for each repository log entry
	 * @return the resolved entry with user together with the commits
	 */
	public static @NonNull UserResolvedRepositoryLogEntry resolveRepositoryLogEntry(
			RepositoryLogEntry entry, ParentedCommitDescriptor commit, UserAliasLookup userAliasLookup) {
		// null as user indicates one was not found
		return new UserResolvedRepositoryLogEntry(entry, commit,
				userAliasLookup.resolveAuthorOf(entry).orElse(null));
	}

	/**
	 * Creating an instance is not supported and always throws.
	 */
	private UserResolveUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
