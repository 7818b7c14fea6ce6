package com.melnevo.core.permissions;

import com.melnevo.core.permissions.roles.EBasicPermission;
import com.melnevo.core.permissions.roles.EBasicPermissionScope;
import com.melnevo.core.permissions.roles.EBasicRole;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.core.permissions.roles.GlobalRole;
import com.melnevo.core.permissions.roles.ProjectRole;
import com.melnevo.core.user.User;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.shared.PublicProjectId;

/**
 * The permissions of one user, derived from the roles assigned to the user and to the user's groups. A member of the
 * global role "Instance Admin" has all permissions.
 */
public class UserPermissions {

	/** The permissions of a user on her own user, as {@code UserPermissionChecker} grants them. */
	private static final Set<EBasicPermission> OWN_USER_PERMISSIONS = EnumSet.of(EBasicPermission.VIEW,
			EBasicPermission.EDIT);

	/** The user, null for a request without login. */
	private final @Nullable User user;

	/** The roles and assignments. */
	private final PermissionCache.Snapshot snapshot;

	/** The assignments of the user and of the user's groups. */
	private final List<SubjectRoleAssignments> ownAssignments = new ArrayList<>();

	/** The global permissions of the user. */
	private final EnumSet<EGlobalPermission> globalPermissions = EnumSet.noneOf(EGlobalPermission.class);

	/** Whether the user is an administrator of the instance. */
	private final boolean isAdmin;

	/** Constructor. */
	UserPermissions(@Nullable User user, Set<String> groupNames, PermissionCache.Snapshot snapshot) {
		this.user = user;
		this.snapshot = snapshot;
		boolean admin = false;
		for (SubjectRoleAssignments assignments : snapshot.assignments()) {
			if ((assignments.getSubjectType() == ESubjectType.USER && user != null
					&& assignments.getSubjectId().equals(user.getUsername()))
					|| (assignments.getSubjectType() == ESubjectType.GROUP
							&& groupNames.contains(assignments.getSubjectId()))) {
				ownAssignments.add(assignments);
				for (String roleName : assignments.getGlobalRoles()) {
					admin |= DefaultGlobalRoles.INSTANCE_ADMIN.getReadableName().equals(roleName);
					GlobalRole role = snapshot.roleSchema().getGlobalRole(roleName);
					if (role != null) {
						globalPermissions.addAll(role.getPermissions());
					}
				}
			}
		}
		isAdmin = admin;
		if (isAdmin) {
			globalPermissions.addAll(EnumSet.allOf(EGlobalPermission.class));
		}
	}

	/** Returns the user, null for a request without login. */
	public @Nullable User getUser() {
		return user;
	}

	/** Returns whether the user is an administrator of the instance. */
	public boolean isAdmin() {
		return isAdmin;
	}

	/** Returns the global permissions. */
	public Set<EGlobalPermission> getGlobalPermissions() {
		return globalPermissions;
	}

	/** Returns the permissions on the project with the given public ids (primary id and aliases). */
	public Set<EProjectPermission> getProjectPermissions(Collection<PublicProjectId> publicIds) {
		EnumSet<EProjectPermission> permissions = EnumSet.noneOf(EProjectPermission.class);
		if (isAdmin) {
			permissions.addAll(EnumSet.allOf(EProjectPermission.class));
			return permissions;
		}
		for (SubjectRoleAssignments assignments : ownAssignments) {
			addProjectPermissions(assignments.getGlobalProjectRoles(), permissions);
			for (PublicProjectId publicId : publicIds) {
				addProjectPermissions(assignments.findProjectRoles(publicId.toString()), permissions);
			}
		}
		return permissions;
	}

	/** Adds the permissions of the named project roles. */
	private void addProjectPermissions(Set<String> roleNames, Set<EProjectPermission> permissions) {
		for (String roleName : roleNames) {
			ProjectRole role = snapshot.roleSchema().getProjectRole(roleName);
			if (role != null) {
				permissions.addAll(role.getPermissions());
			}
		}
	}

	/**
	 * Returns the permissions on the instance of the scope. Roles assigned to a project subject count if the
	 * predicate accepts the project's id, i.e. if the user may view the project.
	 */
	public Set<EBasicPermission> getBasicPermissions(EBasicPermissionScope scope, String instanceId,
			Predicate<String> mayViewProject) {
		EnumSet<EBasicPermission> permissions = EnumSet.noneOf(EBasicPermission.class);
		if (isAdmin) {
			permissions.addAll(EnumSet.allOf(EBasicPermission.class));
			return permissions;
		}
		if (scope == EBasicPermissionScope.USERS && user != null && user.getUsername().equals(instanceId)) {
			permissions.addAll(OWN_USER_PERMISSIONS);
		}
		for (SubjectRoleAssignments assignments : getRelevantAssignments(mayViewProject)) {
			addBasicPermissions(assignments.findGlobalBasicRoles(scope), permissions);
			addBasicPermissions(assignments.findBasicRoles(scope, instanceId), permissions);
		}
		return permissions;
	}

	/**
	 * Returns the permissions on all instances of the scope, as lookup from instance id to permissions (see
	 * {@link #getBasicPermissions(EBasicPermissionScope, String, Predicate)}).
	 */
	public PermissionLookup<EBasicPermission> createLookup(EBasicPermissionScope scope,
			Predicate<String> mayViewProject) {
		if (isAdmin) {
			return new PermissionLookup<>(EnumSet.allOf(EBasicPermission.class), Map.of());
		}
		List<SubjectRoleAssignments> relevantAssignments = getRelevantAssignments(mayViewProject);
		EnumSet<EBasicPermission> globalPermissions = EnumSet.noneOf(EBasicPermission.class);
		Map<String, Set<EBasicPermission>> instancePermissions = new HashMap<>();
		if (scope == EBasicPermissionScope.USERS && user != null) {
			instancePermissions.put(user.getUsername(), EnumSet.copyOf(OWN_USER_PERMISSIONS));
		}
		for (SubjectRoleAssignments assignments : relevantAssignments) {
			addBasicPermissions(assignments.findGlobalBasicRoles(scope), globalPermissions);
			for (String instanceId : assignments.findInstanceIds(scope)) {
				addBasicPermissions(assignments.findBasicRoles(scope, instanceId),
						instancePermissions.computeIfAbsent(instanceId, x -> EnumSet.noneOf(EBasicPermission.class)));
			}
		}
		return new PermissionLookup<>(globalPermissions, instancePermissions);
	}

	/** Returns the assignments of the user, of the user's groups and of the projects the user may view. */
	private List<SubjectRoleAssignments> getRelevantAssignments(Predicate<String> mayViewProject) {
		List<SubjectRoleAssignments> result = new ArrayList<>(ownAssignments);
		for (SubjectRoleAssignments assignments : snapshot.assignments()) {
			if (assignments.getSubjectType() == ESubjectType.PROJECT
					&& mayViewProject.test(assignments.getSubjectId())) {
				result.add(assignments);
			}
		}
		return result;
	}

	/** Adds the permissions of the named basic roles. */
	private static void addBasicPermissions(Set<String> roleNames, Set<EBasicPermission> permissions) {
		for (EBasicRole role : EBasicRole.values()) {
			if (roleNames.contains(role.getReadableName())) {
				permissions.addAll(role.getPermissions());
			}
		}
	}
}
