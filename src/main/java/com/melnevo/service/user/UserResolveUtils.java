package com.melnevo.service.user;

import com.melnevo.core.user.UserInfo;
import com.melnevo.index.repository.RepositoryLogEntry;
import com.melnevo.index.user.UserAliasLookup;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.jspecify.annotations.NonNull;

/**
 * Utils for resolving users.
 */
public final class UserResolveUtils {

	/**
	 * Resolves the author of each given {@link RepositoryLogEntry} via the {@link UserAliasLookup}, pairing each entry
	 * with the commit at the same position in the list. Pairs where the entry or the commit is null are skipped.
	 */
	public static List<UserResolvedRepositoryLogEntry> resolveRepositoryLogEntryUsers(
			List<? extends RepositoryLogEntry> repositoryLogEntries, List<ParentedCommitDescriptor> commits,
			UserAliasLookup userAliasLookup) {
		// Entries and commits are paired by position. A null on either side drops that pair, so
		// the result can be shorter than the input.
		List<UserResolvedRepositoryLogEntry> result = new ArrayList<>();
		CollectionUtils.forEach(repositoryLogEntries, commits, (entry, commit) -> {
			if (entry == null || commit == null) {
				return;
			}
			result.add(resolveRepositoryLogEntry(entry, commit, userAliasLookup));
		});
		return result;
	}

	/**
	 * Resolves the author of the given entry via the {@link UserAliasLookup}. If it cannot be resolved, an unresolved
	 * {@link UserInfo} with the entry's author name is used.
	 */
	public static @NonNull UserResolvedRepositoryLogEntry resolveRepositoryLogEntry(RepositoryLogEntry repositoryLogEntry,
			ParentedCommitDescriptor commit, UserAliasLookup userAliasLookup) {
		// Falls back to an unresolved user carrying the raw author name, so every entry gets an
		// author and the method never returns null.
		UserInfo author = userAliasLookup.resolveAuthorOf(repositoryLogEntry).map(UserInfo::forUser)
				.orElseGet(() -> UserInfo.unresolved(repositoryLogEntry.getAuthor()));
		return new UserResolvedRepositoryLogEntry(repositoryLogEntry, commit, author);
	}

	/**
	 * Always throws, because this class only holds static helpers.
	 */
	private UserResolveUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
