package com.melnevo.core.permissions;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** The permissions of a user on the instances of a scope, e.g. on all dashboards. */
public class PermissionLookup<P> {

	/** The permissions on all instances. */
	@JsonProperty("globalPermissions")
	private final Set<P> globalPermissions;

	/** Further permissions by instance id. */
	@JsonProperty("instancePermissions")
	private final Map<String, Set<P>> instancePermissions;

	/** Constructor. */
	public PermissionLookup(Set<P> globalPermissions, Map<String, Set<P>> instancePermissions) {
		this.globalPermissions = globalPermissions;
		this.instancePermissions = instancePermissions;
	}

	/** Returns the permissions on the instance with the given id. */
	public Set<P> getPermissions(String instanceId) {
		Set<P> permissions = new HashSet<>(globalPermissions);
		permissions.addAll(instancePermissions.getOrDefault(instanceId, Set.of()));
		return permissions;
	}

	/** Returns whether the permission is granted on at least one instance. */
	boolean grantsAnywhere(P permission) {
		return globalPermissions.contains(permission)
				|| instancePermissions.values().stream().anyMatch(permissions -> permissions.contains(permission));
	}
}
