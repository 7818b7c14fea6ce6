package com.melnevo.core.permissions.roles;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serial;
import java.io.Serializable;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/** Base class of roles with a stored set of permissions. */
public abstract class RoleBase<P> implements IRole<P>, Serializable {

	@Serial
	private static final long serialVersionUID = 1L;

	/** The name shown to users, which identifies the role. */
	@JsonProperty("readableName")
	private final String readableName;

	/** What the role is for. */
	@JsonProperty("description")
	private final String description;

	/** The permissions of the role. */
	@JsonProperty("permissions")
	private final Set<P> permissions;

	/** Whether users may change or delete the role. */
	@JsonProperty("mutable")
	private final boolean isMutable;

	/** Constructor for a role that users may change. */
	@SafeVarargs
	protected RoleBase(String readableName, String description, P... permissions) {
		this(readableName, description, true, new HashSet<>(Arrays.asList(permissions)));
	}

	/** Constructor. */
	protected RoleBase(String readableName, String description, boolean isMutable, Set<P> permissions) {
		this.readableName = readableName;
		this.description = description;
		this.isMutable = isMutable;
		this.permissions = new HashSet<>(permissions);
	}

	@Override
	public String getReadableName() {
		return readableName;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public Set<P> getPermissions() {
		return permissions;
	}

	@Override
	public boolean isMutable() {
		return isMutable;
	}

	@Override
	public boolean equals(@Nullable Object other) {
		if (this == other) {
			return true;
		}
		if (other == null || other.getClass() != getClass()) {
			return false;
		}
		RoleBase<?> role = (RoleBase<?>) other;
		return readableName.equals(role.readableName) && description.equals(role.description)
				&& permissions.equals(role.permissions) && isMutable == role.isMutable;
	}

	@Override
	public int hashCode() {
		return readableName.hashCode();
	}

	@Override
	public String toString() {
		return readableName;
	}
}
