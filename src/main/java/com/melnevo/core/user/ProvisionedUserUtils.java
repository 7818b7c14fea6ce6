package com.melnevo.core.user;

import com.melnevo.core.permissions.PermissionIndex;
import com.melnevo.core.permissions.PermissionUtils;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.core.permissions.roles.GlobalRole;
import com.melnevo.core.permissions.roles.ProjectRole;

import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Roles and group used to give provisioned users project creation rights and limited access to the
 * projects they own.
 */
public class ProvisionedUserUtils {

	/** Name of the auto-created user group for provisioned users. */
	public static final String PROVISIONED_USERS_GROUP_NAME = "Provisioned Users";

	/** Global role to allow provisioned users to create projects. */
	public static final GlobalRole PROVISIONED_PROJECT_CREATOR = new GlobalRole("Provisioned Project Creator",
			"The project creator role allows creating new projects.", EGlobalPermission.CREATE_PROJECTS);

	/** Low-privilege project role for provisioned users. */
	public static final ProjectRole PROVISIONED_PROJECT_OWNER = new ProjectRole("Provisioned Project Owner",
			"Provisioned Project Owner has limited access to view, reconfigure and delete projects.",
			EProjectPermission.VIEW, EProjectPermission.EDIT, EProjectPermission.DELETE,
			EProjectPermission.EXCLUDE_RED_FINDINGS, EProjectPermission.EXCLUDE_YELLOW_FINDINGS,
			EProjectPermission.EDIT_BASELINES, EProjectPermission.EDIT_ARCHITECTURES, EProjectPermission.EDIT_ROLES,
			EProjectPermission.EDIT_PROJECT_OPTION);

	/** Creates the provisioned user group (if it doesn't exist yet) and its roles */
	public static void createProvisionedUsersGroupWithRoles(GlobalStorageSystem schemaAwareGlobalPartition)
			throws StorageException {
		// Roles and group must exist before the global role can be assigned to the group, so the
		// order of the steps below matters.
		PermissionIndex permissionIndex = schemaAwareGlobalPartition.openGlobalIndex(PermissionIndex.class);

		// Create roles for provisioned users
		PermissionUtils.createProvisionedUserRoles(permissionIndex);

		// Create the provisioned users group
		UserGroup provisionedUsersGroup = UserGroupUtils.getOrCreateUserGroup(schemaAwareGlobalPartition,
				PROVISIONED_USERS_GROUP_NAME);

		// Grant project creation perms to the provisioned users group
		PermissionUtils.assignGlobalRole(permissionIndex, provisionedUsersGroup,
				ProvisionedUserUtils.PROVISIONED_PROJECT_CREATOR);
	}

	/** Checks if the user belongs to the special 'provisioned users' group */
	public static boolean isProvisionedUser(User user) {
		// Group membership is matched by group name, so this holds only while the group ID equals
		// PROVISIONED_USERS_GROUP_NAME.
		return user.getGroupIds().contains(PROVISIONED_USERS_GROUP_NAME);
	}

}
