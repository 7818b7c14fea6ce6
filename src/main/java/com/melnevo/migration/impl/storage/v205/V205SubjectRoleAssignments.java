package com.melnevo.migration.impl.storage.v205;

import com.melnevo.migration.impl.storage.shared.v116_permissions.V116EBasicRole;
import com.melnevo.migration.impl.storage.shared.v116_permissions.V116ESubjectType;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.shared.IProjectId;

/**
 * All role assignments directly assigned to a subject. This contains global, global project and project
 * specific role assignments.
 * <p>
 * This is a copy of {@code SubjectRoleAssignments} used for the migration.
 */
public class V205SubjectRoleAssignments implements Serializable {

	/**
	 * Must stay equal to the value in stored data, or deserialization rejects the stored entries.
	 */
	private static final long serialVersionUID = 1;

	/** The type of the subject */
	private V116ESubjectType subjectType;

	/** The id of the subject */
	private String subjectId;

	/** All global role assignments of the subject */
	private final Set<String> globalRoles = new HashSet<>();

	/** All basic global role assignments of the subject */
	private final Map<V205EBasicPermissionScope, Set<String>> globalInstanceRoles = new HashMap<>();

	/**
	 * Structure: Map from scopes to project ( pattern IDs) to a list of roles. A scope is mapped to a map,
	 * which is equivalent to multiple global project roles therefore it is a map instead of
	 * a list.
	 */
	private final Map<V205EBasicPermissionScope, Map<String, Set<String>>> instanceRoles = new HashMap<>();

	/** All global project role assignments of the subject */
	private final Set<String> globalProjectRoles = new HashSet<>();

	/** All project specific role assignments of the subject. */
	private final Map<IProjectId, Set<String>> projectRoles = new HashMap<>();

	/**
	 * Returns the names of all global roles which are directly assigned to the subject.
	 * The returned set is mutable and thus can be manipulated.
	 */
	public Set<String> getGlobalRoleNames() {
		// Returns the live set, so changes by callers alter this object directly.
		return globalRoles;
	}

	/**
	 * @return the basic roles assigned on the given {@link V205EBasicPermissionScope}.
	 * <p>
	 * The returned set is mutable and thus can be manipulated.
	 */
	public Set<String> getGlobalBasicRoles(V205EBasicPermissionScope permissionScope) {
		// Creates and stores an empty set on first access, so reading a scope that had no roles
		// still adds a map entry for it.
		Set<String> rolesOnScope = globalInstanceRoles.get(permissionScope);
		if (rolesOnScope == null) {
			rolesOnScope = new HashSet<>();
			globalInstanceRoles.put(permissionScope, rolesOnScope);
		}
		return rolesOnScope;
	}

	/** Globally assigns the given basic role to the subject for specified permissionScope */
	public void addGlobalBasicRole(V205EBasicPermissionScope permissionScope, V116EBasicRole basicRole) {
		// Stores the role's readable name, not the enum constant, so the stored set holds plain
		// strings.
		getGlobalBasicRoles(permissionScope).add(basicRole.getReadableName());
	}
}
