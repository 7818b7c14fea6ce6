package com.melnevo.core.permissions;

import com.melnevo.core.permissions.roles.EBasicPermissionScope;
import com.melnevo.core.permissions.roles.EBasicPermission;
import com.melnevo.core.permissions.roles.GlobalRole;
import com.melnevo.core.user.ProvisionedUserUtils;
import com.melnevo.core.user.UserGroup;
import com.melnevo.core.user.UserGroupIndex;
import com.melnevo.core.user.UserIndex;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.NotFoundException;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.function.SupplierWithException;
import org.solmerio.lib.commons.string.StringUtils;

/** Utility methods for permissions. */
public class PermissionUtils {

	private PermissionUtils() {
		// static utility
	}

	/** Assigns the global role to the group. */
	public static void assignGlobalRole(PermissionIndex permissionIndex, UserGroup group, GlobalRole role)
			throws StorageException {
		permissionIndex.changeGlobalRoleAssignments(new RoleChange(group, role.getReadableName()));
	}

	/** Stores the roles of provisioned users unless they exist. */
	public static void createProvisionedUserRoles(PermissionIndex permissionIndex) throws StorageException {
		RoleSchema roleSchema = permissionIndex.getRoleSchema();
		GlobalRole creatorRole = ProvisionedUserUtils.PROVISIONED_PROJECT_CREATOR;
		if (roleSchema.getGlobalRole(creatorRole.getReadableName()) == null) {
			permissionIndex.setGlobalRole("", creatorRole);
		}
		if (roleSchema.getProjectRole(ProvisionedUserUtils.PROVISIONED_PROJECT_OWNER.getReadableName()) == null) {
			permissionIndex.setProjectRole("", ProvisionedUserUtils.PROVISIONED_PROJECT_OWNER);
		}
	}

	/** Checks that every assignment of the change names a subject type, a subject and a role. */
	public static void checkRoleChange(RoleChange change) {
		if (change == null || change.additions == null || change.removals == null) {
			throw new BadRequestException("A role change needs additions and removals.");
		}
		for (RoleAssignment assignment : CollectionUtils.unionSet(change.additions, change.removals)) {
			if (assignment.subjectType == null || StringUtils.isEmpty(assignment.subjectId)
					|| StringUtils.isEmpty(assignment.roleName)) {
				throw new BadRequestException("Invalid role assignment: " + assignment);
			}
		}
	}

	/**
	 * Checks that the user may view the subject: a user or group needs the view permission on it, a project the
	 * view permission on the project.
	 */
	public static void checkViewOrReadPermissionScopeForTargetSubject(ServicePermissions permissions,
			ESubjectType subjectType, String subjectId) throws StorageException {
		switch (subjectType) {
			case USER -> permissions.checkBasicPermission(EBasicPermissionScope.USERS, subjectId,
					EBasicPermission.VIEW);
			case GROUP -> permissions.checkBasicPermission(EBasicPermissionScope.GROUPS, subjectId,
					EBasicPermission.VIEW);
			case PROJECT -> permissions.checkReadInProject(subjectId);
		}
	}

	/** Checks that the subject exists. */
	public static void validateSubjectTypeAndId(ESubjectType subjectType, String subjectId,
			SupplierWithException<UserIndex, StorageException> userIndex,
			SupplierWithException<UserGroupIndex, StorageException> groupIndex,
			SupplierWithException<ProjectIndex, StorageException> projectIndex) throws StorageException {
		boolean exists = switch (subjectType) {
			case USER -> userIndex.get().getUser(subjectId) != null;
			case GROUP -> groupIndex.get().getUserGroup(subjectId) != null;
			case PROJECT -> projectIndex.get().tryResolveProject(subjectId).isPresent();
		};
		if (!exists) {
			throw new NotFoundException("Unknown " + subjectType.name().toLowerCase() + ": " + subjectId);
		}
	}

	/**
	 * Returns the primary ids of the requested projects that the user may view, or of all projects the user may
	 * view if none are requested.
	 */
	public static List<PublicProjectId> getVisibleProjectIds(GlobalStorageSystem globalStorageSystem,
			ServicePermissions permissions, List<PublicProjectId> requestedProjectIds) throws StorageException {
		Set<PublicProjectId> requested = Set.copyOf(requestedProjectIds);
		List<PublicProjectId> result = new ArrayList<>();
		for (ProjectInfo project : permissions.getVisibleProjects()) {
			if (requested.isEmpty() || project.getPublicIds().stream().anyMatch(requested::contains)) {
				result.add(project.getPrimaryPublicId());
			}
		}
		return result;
	}
}
