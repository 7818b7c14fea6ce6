package org.solmerio.engine.service.user;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import com.melnevo.core.user.UserInfo;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import com.melnevo.index.repository.RepositoryLogEntry;
import com.melnevo.service.user.UserResolvedRepositoryLogEntry;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Utility class to check user aliases and resolve them to a single account.
 */
public class UserResolveUtils {

	/** Returns the list of {@link UserResolvedRepositoryLogEntry}s for the given entries and commits. */
	public static List<UserResolvedRepositoryLogEntry> resolveRepositoryLogEntryUsers(
			List<? extends RepositoryLogEntry> entries, List<ParentedCommitDescriptor> commits,
			UserAliasLookup userAliasLookup) {

		// Entries and commits are paired by position; entries that are null are skipped, so the
		// result may be shorter than the input.
		List<UserResolvedRepositoryLogEntry> result = new ArrayList<>();
		CollectionUtils.forEach(entries, commits, (entry, commit) -> {
			if (entry != null) {
				result.add(resolveRepositoryLogEntry(entry, commit, userAliasLookup));
			}
		});
		return result;
	}

	/** Builds and returns a {@link UserResolvedRepositoryLogEntry} using the given objects. */
	public static @NonNull UserResolvedRepositoryLogEntry resolveRepositoryLogEntry(RepositoryLogEntry entry,
			ParentedCommitDescriptor commit, UserAliasLookup userAliasLookup) {
		// The author is resolved through the alias lookup so that aliases of one person map to a
		// single account; an unknown author stays as its raw name.
		return new UserResolvedRepositoryLogEntry(entry, commit,
				Optional.ofNullable(userAliasLookup.resolveUserAndSanitize(entry.getAuthor())).map(UserInfo::forUser)
						.orElseGet(() -> UserInfo.unresolved(entry.getAuthor())));
	}
}
