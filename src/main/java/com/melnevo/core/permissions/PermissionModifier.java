package com.melnevo.core.permissions;

import com.melnevo.core.log.AuditLogs;
import com.melnevo.core.permissions.roles.EBasicPermission;
import com.melnevo.core.permissions.roles.EBasicPermissionScope;
import com.melnevo.core.permissions.roles.EBasicRole;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.core.permissions.roles.GlobalRole;
import com.melnevo.core.permissions.roles.ProjectRole;

import java.util.HashSet;
import java.util.Set;

import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;

/** Changes roles and role assignments on behalf of a user, after checking that the user may do so. */
public class PermissionModifier {

	/** The roles and assignments. */
	private final PermissionIndex permissionIndex;

	/** The user acting. */
	private final UserPermissions userPermissions;

	/** The permissions of the user acting. */
	private final ServicePermissions permissions;

	/** Constructor. */
	public PermissionModifier(ProjectIndex projectIndex, PermissionIndex permissionIndex,
			UserPermissions userPermissions) {
		this.permissionIndex = permissionIndex;
		this.userPermissions = userPermissions;
		permissions = new ServicePermissions(userPermissions, null, projectIndex, permissionIndex);
	}

	/** Creates, replaces or renames (if the old name is not empty and differs) a global role. */
	public void setGlobalRole(GlobalRole role, String oldRoleName) throws StorageException {
		permissions.checkGlobalPermission(EGlobalPermission.EDIT_ROLES);
		permissionIndex.setGlobalRole(oldRoleName, role);
	}

	/** Deletes the global role. */
	public void removeGlobalRole(String roleName) throws StorageException {
		permissions.checkGlobalPermission(EGlobalPermission.EDIT_ROLES);
		permissionIndex.removeGlobalRole(roleName);
	}

	/** Creates, replaces or renames (if the old name is not empty and differs) a project role. */
	public void setProjectRole(ProjectRole role, String oldRoleName) throws StorageException {
		permissions.checkGlobalPermission(EGlobalPermission.EDIT_ROLES);
		permissionIndex.setProjectRole(oldRoleName, role);
	}

	/** Deletes the project role. */
	public void removeProjectRole(String roleName) throws StorageException {
		permissions.checkGlobalPermission(EGlobalPermission.EDIT_ROLES);
		permissionIndex.removeProjectRole(roleName);
	}

	/** Changes the global role assignments. */
	public void changeGlobalRoleAssignments(RoleChange change) throws StorageException {
		permissions.checkGlobalPermission(EGlobalPermission.EDIT_GLOBAL_ROLES);
		permissionIndex.changeGlobalRoleAssignments(change);
		logAssignmentChange("global role assignments", change);
	}

	/** Changes the project role assignments on all projects. */
	public void changeProjectRoleAssignments(RoleChange change) throws StorageException {
		permissions.checkGlobalPermission(EGlobalPermission.EDIT_GLOBAL_ROLES);
		permissionIndex.changeProjectRoleAssignments(change);
		logAssignmentChange("project role assignments on all projects", change);
	}

	/** Changes the project role assignments on the project. */
	public void changeProjectRoleAssignments(PublicProjectId projectId, RoleChange change) throws StorageException {
		permissions.checkProjectPermission(projectId, EProjectPermission.EDIT_ROLES);
		permissionIndex.changeProjectRoleAssignments(projectId, change);
		logAssignmentChange("project role assignments of project " + projectId, change);
	}

	/** Changes the basic role assignments on all instances of the scope. */
	public void changeBasicRoleAssignments(EBasicPermissionScope scope, RoleChange change) throws StorageException {
		permissions.checkGlobalPermission(EGlobalPermission.EDIT_GLOBAL_ROLES);
		permissionIndex.changeBasicRoleAssignments(scope, change);
		logAssignmentChange("basic role assignments on all instances of " + scope.readableName, change);
	}

	/** Changes the basic role assignments on the instance of the scope. */
	public void changeBasicRoleAssignments(EBasicPermissionScope scope, String instanceId, RoleChange change)
			throws StorageException {
		permissions.checkBasicPermission(scope, instanceId, EBasicPermission.EDIT_ROLES);
		permissionIndex.changeBasicRoleAssignments(scope, instanceId, change);
		logAssignmentChange("basic role assignments on " + scope.readableName + " " + instanceId, change);
	}

	/** Makes the user the owner of the new instance of the scope. */
	public void makeCurrentUserOwner(EBasicPermissionScope scope, String instanceId) throws StorageException {
		makeCurrentUserOwnerAndAssignRoles(scope, instanceId, Set.of());
	}

	/** Makes the user the owner of the new instance of the scope and adds the further assignments. */
	public void makeCurrentUserOwnerAndAssignRoles(EBasicPermissionScope scope, String instanceId,
			Set<RoleAssignment> assignments) throws StorageException {
		Set<RoleAssignment> additions = new HashSet<>(assignments);
		additions.add(createCurrentUserAssignment(EBasicRole.OWNER.getReadableName()));
		permissionIndex.changeBasicRoleAssignments(scope, instanceId, new RoleChange(additions, Set.of()));
	}

	/** Removes all assignments on the (deleted) instance of the scope, except those on all instances. */
	public void removeBasicRoleInstanceAssignments(EBasicPermissionScope scope, String instanceId)
			throws StorageException {
		Set<RoleAssignment> removals = new HashSet<>();
		for (RoleAssignmentWithGlobalInfo assignment : permissionIndex.getBasicRoles(scope, instanceId)) {
			if (!assignment.isGlobal) {
				removals.add(new RoleAssignment(assignment.subjectType, assignment.subjectId, assignment.roleName));
			}
		}
		permissionIndex.changeBasicRoleAssignments(scope, instanceId, new RoleChange(Set.of(), removals));
	}

	/** Makes the user administrator of the (new) project. */
	public void makeCurrentUserProjectAdmin(ProjectInfo project) throws StorageException {
		permissionIndex.changeProjectRoleAssignments(project.getPrimaryPublicId(), new RoleChange(
				Set.of(createCurrentUserAssignment(DefaultProjectRoles.PROJECT_ADMIN.getReadableName())), Set.of()));
	}

	/** Removes the user as administrator of the project. */
	public void removeCurrentUserAsProjectAdmin(ProjectInfo project) throws StorageException {
		permissionIndex.changeProjectRoleAssignments(project.getPrimaryPublicId(), new RoleChange(Set.of(),
				Set.of(createCurrentUserAssignment(DefaultProjectRoles.PROJECT_ADMIN.getReadableName()))));
	}

	/** Writes the change of the (described) role assignments to the audit log. */
	private static void logAssignmentChange(String assignments, RoleChange change) {
		AuditLogs.permissionUpdate("Changed " + assignments + ": added " + change.additions + ", removed "
				+ change.removals);
	}

	/** Creates the assignment of the role to the user. */
	private RoleAssignment createCurrentUserAssignment(String roleName) {
		return new RoleAssignment(ESubjectType.USER, userPermissions.getUser().getUsername(), roleName);
	}
}
