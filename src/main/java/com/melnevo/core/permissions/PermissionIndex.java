package com.melnevo.core.permissions;

import com.melnevo.core.permissions.roles.EBasicPermissionScope;
import com.melnevo.core.permissions.roles.GlobalRole;
import com.melnevo.core.permissions.roles.ProjectRole;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.LastChangeTrackingValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.SetMap;

/**
 * Stores the roles users may change (the fixed ones are in {@link DefaultGlobalRoles} and {@link DefaultProjectRoles})
 * and the role assignments of all subjects.
 */
@Index(name = PermissionIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BACKUP })
public class PermissionIndex implements IGlobalIndex {

	/** The index name. */
	public static final String INDEX_NAME = "permissions";

	/** Key prefix of the assignments of a subject. */
	private static final String ROLE_ASSIGNMENTS_PREFIX = "ROLE_ASSIGNMENTS#";

	/** Key prefix of a global role. */
	private static final String GLOBAL_ROLE_PREFIX = "GLOBAL_ROLE#";

	/** Key prefix of a project role. */
	private static final String PROJECT_ROLE_PREFIX = "PROJECT_ROLE#";

	/** Key that marks that the initial roles have been stored. */
	private static final String INITIALIZED_KEY = "INITIAL_ROLES_CREATED";

	/** The stored roles and assignments. */
	private final LastChangeTrackingValueIndex<Serializable> delegate;

	/** Constructor. */
	public PermissionIndex(IStore store) {
		delegate = new LastChangeTrackingValueIndex<>(store);
	}

	/** Returns the time of the last change, or 0 if the index was never changed. */
	public long getLastChangeTimestamp() throws StorageException {
		return delegate.getLastChangeTimestamp().orElse(0);
	}

	/** Returns all roles, storing the initial roles of a new instance first if needed. */
	public RoleSchema getRoleSchema() throws StorageException {
		ensureInitialRoles();
		RoleSchema schema = new RoleSchema();
		for (Serializable role : delegate.getEntriesStartingWith(GLOBAL_ROLE_PREFIX).extractSecondList()) {
			schema.setGlobalRole("", (GlobalRole) role);
		}
		for (Serializable role : delegate.getEntriesStartingWith(PROJECT_ROLE_PREFIX).extractSecondList()) {
			schema.setProjectRole("", (ProjectRole) role);
		}
		return schema;
	}

	/** Stores the initial changeable roles unless this was done before. */
	private void ensureInitialRoles() throws StorageException {
		if (delegate.getValue(INITIALIZED_KEY) != null) {
			return;
		}
		delegate.runLocked(INITIALIZED_KEY, () -> {
			if (delegate.getValue(INITIALIZED_KEY) != null) {
				return;
			}
			for (GlobalRole role : DefaultGlobalRoles.INITIAL_MUTABLE_ROLES) {
				delegate.setValue(GLOBAL_ROLE_PREFIX + role.getReadableName(), role);
			}
			for (ProjectRole role : DefaultProjectRoles.INITIAL_MUTABLE_ROLES) {
				delegate.setValue(PROJECT_ROLE_PREFIX + role.getReadableName(), role);
			}
			delegate.setValue(INITIALIZED_KEY, Boolean.TRUE);
		});
	}

	/** Creates, replaces or renames (if the old name differs) a global role. */
	public void setGlobalRole(String oldRoleName, GlobalRole role) throws StorageException {
		getRoleSchema().setGlobalRole(oldRoleName, role);
		storeRole(GLOBAL_ROLE_PREFIX, oldRoleName, role.getReadableName(), role);
	}

	/** Creates, replaces or renames (if the old name differs) a project role. */
	public void setProjectRole(String oldRoleName, ProjectRole role) throws StorageException {
		getRoleSchema().setProjectRole(oldRoleName, role);
		storeRole(PROJECT_ROLE_PREFIX, oldRoleName, role.getReadableName(), role);
	}

	/** Stores the role, removing it under its old name when it was renamed. */
	private void storeRole(String prefix, String oldRoleName, String newRoleName, Serializable role)
			throws StorageException {
		if (!oldRoleName.isEmpty() && !oldRoleName.equals(newRoleName)) {
			delegate.removeValue(prefix + oldRoleName);
		}
		delegate.setValue(prefix + newRoleName, role);
	}

	/** Deletes the global role. */
	public void removeGlobalRole(String roleName) throws StorageException {
		getRoleSchema().deleteGlobalRole(roleName);
		delegate.removeValue(GLOBAL_ROLE_PREFIX + roleName);
	}

	/** Deletes the project role. */
	public void removeProjectRole(String roleName) throws StorageException {
		getRoleSchema().deleteProjectRole(roleName);
		delegate.removeValue(PROJECT_ROLE_PREFIX + roleName);
	}

	/** Returns the assignments of all subjects. */
	public List<SubjectRoleAssignments> getAllSubjectAssignments() throws StorageException {
		List<SubjectRoleAssignments> result = new ArrayList<>();
		for (Serializable assignments : delegate.getEntriesStartingWith(ROLE_ASSIGNMENTS_PREFIX)
				.extractSecondList()) {
			result.add((SubjectRoleAssignments) assignments);
		}
		return result;
	}

	/** Returns the names of the global roles assigned to the subject. */
	public Set<String> getGlobalRoles(ESubjectType subjectType, String subjectId) throws StorageException {
		SubjectRoleAssignments assignments = getAssignments(subjectType, subjectId);
		if (assignments == null) {
			return Set.of();
		}
		return assignments.getGlobalRoles();
	}

	/** Returns the project role assignments for the project, including those on all projects. */
	public Set<RoleAssignmentWithGlobalInfo> getProjectRoles(PublicProjectId projectId) throws StorageException {
		return collectAssignments(assignments -> assignments.getGlobalProjectRoles(),
				assignments -> assignments.getProjectRoles(projectId.toString()));
	}

	/** Returns the basic role assignments for the instance, including those on all instances of the scope. */
	public Set<RoleAssignmentWithGlobalInfo> getBasicRoles(EBasicPermissionScope scope, String instanceId)
			throws StorageException {
		return collectAssignments(assignments -> assignments.getGlobalBasicRoles(scope),
				assignments -> assignments.getBasicRoles(scope, instanceId));
	}

	/** Returns the basic role assignments for each of the instances (see {@link #getBasicRoles(EBasicPermissionScope, String)}). */
	public SetMap<String, RoleAssignmentWithGlobalInfo> getBasicRoles(EBasicPermissionScope scope,
			List<String> instanceIds) throws StorageException {
		List<SubjectRoleAssignments> allAssignments = getAllSubjectAssignments();
		SetMap<String, RoleAssignmentWithGlobalInfo> result = new SetMap<>();
		for (String instanceId : instanceIds) {
			result.addAll(instanceId, collectAssignments(allAssignments,
					assignments -> assignments.getGlobalBasicRoles(scope),
					assignments -> assignments.getBasicRoles(scope, instanceId)));
		}
		return result;
	}

	/** Collects the global and the instance assignments of all subjects. */
	private Set<RoleAssignmentWithGlobalInfo> collectAssignments(
			Function<SubjectRoleAssignments, Set<String>> globalRoles,
			Function<SubjectRoleAssignments, Set<String>> instanceRoles) throws StorageException {
		return collectAssignments(getAllSubjectAssignments(), globalRoles, instanceRoles);
	}

	/** Collects the global and the instance assignments of the subjects. */
	private static Set<RoleAssignmentWithGlobalInfo> collectAssignments(List<SubjectRoleAssignments> allAssignments,
			Function<SubjectRoleAssignments, Set<String>> globalRoles,
			Function<SubjectRoleAssignments, Set<String>> instanceRoles) {
		Set<RoleAssignmentWithGlobalInfo> result = new HashSet<>();
		for (SubjectRoleAssignments assignments : allAssignments) {
			for (String role : globalRoles.apply(assignments)) {
				result.add(new RoleAssignmentWithGlobalInfo(assignments.getSubjectType(),
						assignments.getSubjectId(), role, true));
			}
			for (String role : instanceRoles.apply(assignments)) {
				result.add(new RoleAssignmentWithGlobalInfo(assignments.getSubjectType(),
						assignments.getSubjectId(), role, false));
			}
		}
		return result;
	}

	/** Applies the change to the global roles. */
	public void changeGlobalRoleAssignments(RoleChange change) throws StorageException {
		applyChange(change, (assignments, roleName) -> assignments.getGlobalRoles());
	}

	/** Applies the change to the project roles on all projects. */
	public void changeProjectRoleAssignments(RoleChange change) throws StorageException {
		applyChange(change, (assignments, roleName) -> assignments.getGlobalProjectRoles());
	}

	/** Applies the change to the project roles on the project. */
	public void changeProjectRoleAssignments(PublicProjectId projectId, RoleChange change) throws StorageException {
		applyChange(change, (assignments, roleName) -> assignments.getProjectRoles(projectId.toString()));
	}

	/** Applies the change to the basic roles on all instances of the scope. */
	public void changeBasicRoleAssignments(EBasicPermissionScope scope, RoleChange change) throws StorageException {
		applyChange(change, (assignments, roleName) -> assignments.getGlobalBasicRoles(scope));
	}

	/** Applies the change to the basic roles on the instance of the scope. */
	public void changeBasicRoleAssignments(EBasicPermissionScope scope, String instanceId, RoleChange change)
			throws StorageException {
		applyChange(change, (assignments, roleName) -> assignments.getBasicRoles(scope, instanceId));
	}

	/** Removes all assignments of the user. */
	public void removeUserAssignments(String username) throws StorageException {
		delegate.removeValue(buildAssignmentsKey(ESubjectType.USER, username));
	}

	/** Removes the roles of the removals and adds those of the additions in the role sets the function selects. */
	private void applyChange(RoleChange change,
			BiFunction<SubjectRoleAssignments, String, Set<String>> roleSetSelector) throws StorageException {
		delegate.runLocked(ROLE_ASSIGNMENTS_PREFIX, () -> {
			for (RoleAssignment removal : change.removals) {
				SubjectRoleAssignments assignments = getOrCreateAssignments(removal);
				roleSetSelector.apply(assignments, removal.roleName).remove(removal.roleName);
				storeAssignments(assignments);
			}
			for (RoleAssignment addition : change.additions) {
				SubjectRoleAssignments assignments = getOrCreateAssignments(addition);
				roleSetSelector.apply(assignments, addition.roleName).add(addition.roleName);
				storeAssignments(assignments);
			}
		});
	}

	/** Returns the stored assignments of the subject of the assignment, or new ones. */
	private SubjectRoleAssignments getOrCreateAssignments(RoleAssignment assignment) throws StorageException {
		SubjectRoleAssignments assignments = getAssignments(assignment.subjectType, assignment.subjectId);
		if (assignments == null) {
			return new SubjectRoleAssignments(assignment.subjectType, assignment.subjectId);
		}
		return assignments;
	}

	/** Returns the stored assignments of the subject, or {@code null} if there are none. */
	private @Nullable SubjectRoleAssignments getAssignments(ESubjectType subjectType, String subjectId)
			throws StorageException {
		return (SubjectRoleAssignments) delegate.getValue(buildAssignmentsKey(subjectType, subjectId));
	}

	/** Stores the assignments. */
	private void storeAssignments(SubjectRoleAssignments assignments) throws StorageException {
		delegate.setValue(buildAssignmentsKey(assignments.getSubjectType(), assignments.getSubjectId()),
				assignments);
	}

	/** Returns the key of the assignments of the subject. */
	private static String buildAssignmentsKey(ESubjectType subjectType, String subjectId) {
		return ROLE_ASSIGNMENTS_PREFIX + subjectType + "#" + subjectId;
	}
}
