package com.melnevo.core.permissions.roles;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serial;
import java.util.Set;

/** A role whose permissions apply to the whole instance. */
public class GlobalRole extends RoleBase<EGlobalPermission> {

	@Serial
	private static final long serialVersionUID = 1L;

	/** Constructor for a role that users may change. */
	public GlobalRole(String readableName, String description, EGlobalPermission... permissions) {
		super(readableName, description, permissions);
	}

	/** Constructor. */
	public GlobalRole(String readableName, String description, boolean isMutable, Set<EGlobalPermission> permissions) {
		super(readableName, description, isMutable, permissions);
	}

	/** Creates a role that users may change, e.g. from a request. */
	@JsonCreator
	public static GlobalRole mutable(@JsonProperty("readableName") String readableName,
			@JsonProperty("description") String description, @JsonProperty("permissions") Set<EGlobalPermission> permissions) {
		return new GlobalRole(readableName, description, true, permissions);
	}
}
