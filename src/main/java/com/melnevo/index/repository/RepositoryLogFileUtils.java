package com.melnevo.index.repository;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.solmerio.engine.index.shared.IRepositoryLogEntry;
import org.solmerio.engine.index.shared.RepositoryLogFileEntry;
import org.solmerio.engine.index.shared.RepositoryLogFileHistoryEntry;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

import com.melnevo.core.options.DataPrivacyOption;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.core.permissions.ServicePermissions;
import com.melnevo.core.user.User;
import org.solmerio.engine.index.shared.EElementHistoryChangeType;
import com.melnevo.index.repository.history.ElementHistoryEntry;
import com.melnevo.index.repository.history.ElementHistoryIndex;
import com.melnevo.index.user.UserAliasLookup;

/** Utility methods for the repository log and its file entries. */
public final class RepositoryLogFileUtils {

	private RepositoryLogFileUtils() {
		// static utility
	}

	/**
	 * Pairs each file log entry with the element history of its file at the entry's commit. Files whose history does
	 * not hold an entry of that commit (e.g. non-code files) get a history entry derived from the log entry.
	 */
	public static List<RepositoryLogFileHistoryEntry> augmentWithHistoryInformation(
			List<RepositoryLogFileEntry> entries, ElementHistoryIndex historyIndex) throws StorageException {
		List<String> paths = CollectionUtils.map(entries, entry -> entry.getUniformPath().toString());
		List<ElementHistoryEntry> historyEntries = historyIndex.getHistoryEntries(paths);
		List<RepositoryLogFileHistoryEntry> result = new ArrayList<>(entries.size());
		for (int i = 0; i < entries.size(); i++) {
			RepositoryLogFileEntry entry = entries.get(i);
			ElementHistoryEntry historyEntry = historyEntries.get(i);
			if (historyEntry == null || !Objects.equals(historyEntry.getCommit(), entry.getCommit())) {
				EElementHistoryChangeType changeType = EElementHistoryChangeType.EDIT;
				if (entry.isDeleted()) {
					changeType = EElementHistoryChangeType.DELETE;
				} else if (historyEntry == null) {
					changeType = EElementHistoryChangeType.ADD;
				}
				historyEntry = new ElementHistoryEntry(changeType, entry.getCommit(), null);
			}
			result.add(new RepositoryLogFileHistoryEntry(paths.get(i), historyEntry));
		}
		return result;
	}

	/**
	 * Applies the {@link DataPrivacyOption}: if developers may see only their own commits and the user lacks the
	 * permission to view all user data, only the entries authored by the user are kept.
	 */
	public static <T extends IRepositoryLogEntry> List<T> applyDataPrivacyFilterToLog(List<T> logEntries,
			GlobalStorageSystem storageSystem, ServicePermissions permissions, User user,
			UserAliasLookup userAliasLookup) throws StorageException {
		if (!DataPrivacyOption.getDataPrivacyOption(storageSystem).limitDevelopersLogToOwnCommits
				|| permissions.userHasProjectPermission(EProjectPermission.VIEW_ALL_USER_DATA)) {
			return logEntries;
		}
		return CollectionUtils.filter(logEntries, entry -> userAliasLookup.resolveAuthorOf(entry)
				.map(author -> author.getUsername().equals(user.getUsername())).orElse(false));
	}
}
