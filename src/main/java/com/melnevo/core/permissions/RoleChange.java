package com.melnevo.core.permissions;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.user.UserGroup;

import java.util.Set;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** Role assignments to add and to remove. */
@ExportToTypeScript
public class RoleChange {

	/** The assignments to add. */
	@JsonProperty("additions")
	public final Set<RoleAssignment> additions;

	/** The assignments to remove. */
	@JsonProperty("removals")
	public final Set<RoleAssignment> removals;

	/** Constructor. */
	@JsonCreator
	public RoleChange(@JsonProperty("additions") Set<RoleAssignment> additions,
			@JsonProperty("removals") Set<RoleAssignment> removals) {
		this.additions = additions;
		this.removals = removals;
	}

	/** Creates the change that assigns the role to the group. */
	public RoleChange(UserGroup group, String roleName) {
		this(Set.of(new RoleAssignment(ESubjectType.GROUP, group.getName(), roleName)), Set.of());
	}
}
