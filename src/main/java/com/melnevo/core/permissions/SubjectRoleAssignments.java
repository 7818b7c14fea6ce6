package com.melnevo.core.permissions;

import com.melnevo.core.permissions.roles.EBasicPermissionScope;

import java.io.Serial;
import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** All roles assigned to one subject (user, group or project), as stored in the {@link PermissionIndex}. */
public class SubjectRoleAssignments implements Serializable {

	@Serial
	private static final long serialVersionUID = 1L;

	/** The kind of the subject. */
	private final ESubjectType subjectType;

	/** The id of the subject. */
	private final String subjectId;

	/** Names of the global roles. */
	private final Set<String> globalRoles = new HashSet<>();

	/** Names of the basic roles on all instances of a scope. */
	private final Map<EBasicPermissionScope, Set<String>> globalInstanceRoles = new HashMap<>();

	/** Names of the basic roles per scope and instance id. */
	private final Map<EBasicPermissionScope, Map<String, Set<String>>> instanceRoles = new HashMap<>();

	/** Names of the project roles on all projects. */
	private final Set<String> globalProjectRoles = new HashSet<>();

	/** Names of the project roles per primary public project id. */
	private final Map<String, Set<String>> projectRoles = new HashMap<>();

	/** Constructor. */
	public SubjectRoleAssignments(ESubjectType subjectType, String subjectId) {
		this.subjectType = subjectType;
		this.subjectId = subjectId;
	}

	/** Returns the kind of the subject. */
	public ESubjectType getSubjectType() {
		return subjectType;
	}

	/** Returns the id of the subject. */
	public String getSubjectId() {
		return subjectId;
	}

	/** Returns the (mutable) names of the global roles. */
	public Set<String> getGlobalRoles() {
		return globalRoles;
	}

	/** Returns the (mutable) names of the basic roles on all instances of the scope. */
	public Set<String> getGlobalBasicRoles(EBasicPermissionScope scope) {
		return globalInstanceRoles.computeIfAbsent(scope, x -> new HashSet<>());
	}

	/** Returns the (mutable) names of the basic roles on the instance of the scope. */
	public Set<String> getBasicRoles(EBasicPermissionScope scope, String instanceId) {
		return instanceRoles.computeIfAbsent(scope, x -> new HashMap<>()).computeIfAbsent(instanceId,
				x -> new HashSet<>());
	}

	/** Returns the names of the basic roles on all instances of the scope, without creating an entry. */
	public Set<String> findGlobalBasicRoles(EBasicPermissionScope scope) {
		return globalInstanceRoles.getOrDefault(scope, Set.of());
	}

	/** Returns the names of the basic roles on the instance of the scope, without creating an entry. */
	public Set<String> findBasicRoles(EBasicPermissionScope scope, String instanceId) {
		return instanceRoles.getOrDefault(scope, Map.of()).getOrDefault(instanceId, Set.of());
	}

	/** Returns the ids of the instances of the scope with basic roles. */
	public Set<String> findInstanceIds(EBasicPermissionScope scope) {
		return instanceRoles.getOrDefault(scope, Map.of()).keySet();
	}

	/** Returns the names of the project roles on the project, without creating an entry. */
	public Set<String> findProjectRoles(String projectId) {
		return projectRoles.getOrDefault(projectId, Set.of());
	}

	/** Returns the (mutable) names of the project roles on all projects. */
	public Set<String> getGlobalProjectRoles() {
		return globalProjectRoles;
	}

	/** Returns the (mutable) names of the project roles on the project with the given primary public id. */
	public Set<String> getProjectRoles(String projectId) {
		return projectRoles.computeIfAbsent(projectId, x -> new HashSet<>());
	}
}
