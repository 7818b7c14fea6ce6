package com.melnevo.core.permissions.roles;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serial;
import java.util.Set;

/** A role whose permissions apply to projects. */
public class ProjectRole extends RoleBase<EProjectPermission> {

	@Serial
	private static final long serialVersionUID = 1L;

	/** Constructor for a role that users may change. */
	public ProjectRole(String readableName, String description, EProjectPermission... permissions) {
		super(readableName, description, permissions);
	}

	/** Constructor. */
	public ProjectRole(String readableName, String description, boolean isMutable, Set<EProjectPermission> permissions) {
		super(readableName, description, isMutable, permissions);
	}

	/** Creates a role that users may change, e.g. from a request. */
	@JsonCreator
	public static ProjectRole mutable(@JsonProperty("readableName") String readableName,
			@JsonProperty("description") String description, @JsonProperty("permissions") Set<EProjectPermission> permissions) {
		return new ProjectRole(readableName, description, true, permissions);
	}
}
