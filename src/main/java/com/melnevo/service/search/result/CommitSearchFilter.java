package com.melnevo.service.search.result;

import java.util.function.BiPredicate;

import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.index.shared.IRepositoryLogEntry;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

import com.melnevo.core.options.DataPrivacyOption;
import com.melnevo.core.permissions.ServicePermissions;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.user.UserAliasLookup;

/**
 * Applies the {@link DataPrivacyOption} to commits found by a search: if developers may see only their own commits,
 * commits of other authors are accepted only in projects where the user may view all user data.
 */
public class CommitSearchFilter implements BiPredicate<IProjectId, IRepositoryLogEntry> {

	private final String username;

	private final ServicePermissions permissions;

	/** Whether developers may see only their own commits. */
	private final boolean limitToOwnCommits;

	private final UserAliasLookup userAliasLookup;

	/** Constructor. */
	public CommitSearchFilter(GlobalStorageSystem globalStorageSystem, String username,
			ServicePermissions permissions) throws StorageException {
		this.username = username;
		this.permissions = permissions;
		this.limitToOwnCommits = DataPrivacyOption
				.getDataPrivacyOption(globalStorageSystem).limitDevelopersLogToOwnCommits;
		this.userAliasLookup = UserAliasLookup.createInstance(globalStorageSystem);
	}

	/** Returns whether the user may see the commit (rejecting it if the permissions can't be read). */
	@Override
	public boolean test(IProjectId projectId, IRepositoryLogEntry entry) {
		if (!limitToOwnCommits) {
			return true;
		}
		try {
			if (permissions.userHasProjectPermission(projectId, EProjectPermission.VIEW_ALL_USER_DATA)) {
				return true;
			}
		} catch (StorageException e) {
			return false;
		}
		return userAliasLookup.resolveAuthorOf(entry).map(author -> author.getUsername().equals(username))
				.orElse(false);
	}
}
