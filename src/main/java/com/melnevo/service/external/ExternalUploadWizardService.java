package com.melnevo.service.external;

import java.util.List;
import java.util.Optional;

import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.cache.SynchronizedCacheAccess;
import org.solmerio.engine.persistence.store.StorageException;
import com.melnevo.service.base.ApiBase;
import com.melnevo.core.authenticate.melnevo.accesskeys.AccessKeyHandler;
import com.melnevo.core.authenticate.melnevo.accesskeys.EncryptedAccessKeyIndex;
import com.melnevo.core.permissions.PermissionCache;
import org.solmerio.engine.service.permissions.PermissionFilter;
import com.melnevo.core.permissions.PermissionIndex;
import com.melnevo.core.permissions.ServicePermissions;
import com.melnevo.core.permissions.UserPermissionsProvider;
import com.melnevo.core.permissions.roles.EBasicPermission;
import com.melnevo.core.permissions.roles.EBasicPermissionScope;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.core.user.User;
import com.melnevo.core.user.UserGroupIndex;
import com.melnevo.core.user.UserIndex;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Adds functionality to retrieve upload user names and create access keys.
 */
public abstract class ExternalUploadWizardService extends ApiBase {

	/**
	 * Returns the names of all users editable by the current user which have the external upload permission for the
	 * given project.
	 */
	protected List<String> getUsersWithUploadPermission(PublicProjectId projectId) throws StorageException {
		UserIndex userIndex = openGlobalIndex(UserIndex.class);
		PermissionFilter<User, EBasicPermission> filter = new PermissionFilter<>(
				getPermissions().getPermissionLookup(EBasicPermissionScope.USERS), User::getUsername,
				EBasicPermission.EDIT);
		// Only users the caller may edit are candidates, so the returned names never include users
		// outside the caller's edit permission.
		List<User> editableUsers = filter.filter(userIndex.getAllEntries().extractSecondList());

		// The permission cache comes from the global cache provider, so permission lookups for all
		// candidates go through one shared cache.
		SynchronizedCacheAccess<PermissionCache> permissionCacheAccess = getIndexLayer().getStorageCacheProvider()
				.getCacheProvider("__global__").getCacheAccess(PermissionCache.class);
		PermissionIndex permissionIndex = openGlobalIndex(PermissionIndex.class);
		UserGroupIndex groupIndex = openGlobalIndex(UserGroupIndex.class);
		ProjectIndex projectIndex = openGlobalIndex(ProjectIndex.class);

		UserPermissionsProvider userPermissionsProvider = new UserPermissionsProvider(groupIndex, permissionIndex,
				permissionCacheAccess);

		// Each candidate's project permissions are worked out on their own behalf, not on the
		// caller's, using the project id exactly as it was passed in.
		List<User> usersWithUploadPermission = CollectionUtils.filterWithException(editableUsers,
				candidate -> hasUploadPermission(candidate, projectId, projectIndex, permissionIndex,
						userPermissionsProvider));
		return CollectionUtils.map(usersWithUploadPermission, User::getUsername);
	}

	/** Creates a new access key for the user given by the user name and returns it. */
	protected String getOrCreateAccessKey(String userName) throws StorageException {
		UserIndex userIndex = openGlobalIndex(UserIndex.class);

		User uploadUser = userIndex.getUser(userName);
		// The caller must hold EDIT permission on the target user before any access key is read or
		// created. The check fails before the key index is opened.
		getPermissions().checkBasicPermission(EBasicPermissionScope.USERS, uploadUser.getUsername(),
				EBasicPermission.EDIT);

		// The index holds only hashes of the keys, so no stored key can be handed back: a new one is created.
		EncryptedAccessKeyIndex accessKeyIndex = openGlobalIndex(EncryptedAccessKeyIndex.class);
		return AccessKeyHandler.createAndStoreEncryptedAccessKey(userName, accessKeyIndex);
	}

	/**
	 * Tries to resolve the given public project id using the global index. If resolution is possible, the resulting
	 * primary id is returned. If it is not possible, the given id is returned as is.
	 */
	protected PublicProjectId resolveProjectId(PublicProjectId projectId) throws StorageException {
		ProjectIndex projectIndex = openGlobalIndex(ProjectIndex.class);
		Optional<ProjectInfo> project = projectIndex.tryResolveProject(projectId);
		// An id that cannot be resolved is handed back unchanged rather than rejected, so callers
		// must still cope with unknown projects.
		if (project.isEmpty()) {
			return projectId;
		} else {
			return project.get().getPrimaryPublicId();
		}
	}

	/**
	 * Builds a permission view for the given user and the given project id, then checks that user
	 * for the external upload permission.
	 */
	private static boolean hasUploadPermission(User user, PublicProjectId projectId, ProjectIndex projectIndex,
			PermissionIndex permissionIndex, UserPermissionsProvider userPermissionsProvider)
			throws StorageException {
		ServicePermissions permissions = new ServicePermissions(userPermissionsProvider.getUserPermissions(user),
				projectId,
				projectIndex, permissionIndex);
		return permissions.userHasProjectPermission(EProjectPermission.EXTERNAL_UPLOADS);
	}
}
