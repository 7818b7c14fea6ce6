package com.melnevo.migration.impl.storage.v236;

import com.melnevo.migration.impl.storage.shared.v116_permissions.V116EBasicRole;
import com.melnevo.migration.impl.storage.shared.v116_permissions.V116ESubjectType;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.shared.IProjectId;

/**
 * Copy
 * from
 * com.melnevo.core.permissions.SubjectRoleAssignments
 * to support migration.
 */
public class V236SubjectRoleAssignments implements Serializable {

	/**
	 * Must match the value in the stored stream, or deserialization of existing entries is
	 * rejected.
	 */
	private static final long serialVersionUID = 1L;

	private V116ESubjectType subjectType;
	private String subjectId;

	/** Global roles. */
	private final Set<String> globalRoles = new HashSet<>();

	/** Roles on global instance scopes. */
	private final Map<V236EBasicPermissionScope, Set<String>> globalInstanceRoles = new HashMap<>();

	/**
	 * Roles on instance scopes. Maps from scope to maps from instance IDs to
	 * roles.
	 */
	private final Map<V236EBasicPermissionScope, Map<String, Set<String>>> instanceRoles = new HashMap<>();

	/** Global project roles. */
	private final Set<String> globalProjectRoles = new HashSet<>();

	/** Roles assigned per project. */
	private final Map<IProjectId, Set<String>> projectRoles = new HashMap<>();

	/** Returns the names of all globally assigned roles. */
	public Set<String> getGlobalRoleNames() {
		// Returns the live set, so changes by a caller go straight into the serialized state.
		return globalRoles;
	}

	/** Returns a mutable set of basic roles assigned for the given scope. */
	public Set<String> getGlobalBasicRoles(
			V236EBasicPermissionScope permissionScope) {
		// Creates and stores an empty set on first access, so merely reading a scope adds an entry
		// for it to the map.
		return globalInstanceRoles.computeIfAbsent(permissionScope,
				x -> new HashSet<>());
	}

	/** Adds the given global basic role for the given permission scope. */
	public void addGlobalBasicRole(
			V236EBasicPermissionScope permissionScope,
			V116EBasicRole basicRole) {
		// Roles are kept by readable name rather than by enum, matching how the other role sets
		// store strings.
		getGlobalBasicRoles(permissionScope).add(basicRole.getReadableName());
	}
}
