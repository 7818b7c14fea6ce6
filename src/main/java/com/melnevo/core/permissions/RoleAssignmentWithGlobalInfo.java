package com.melnevo.core.permissions;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** A role assignment, which is either for one instance (e.g. one project) or global, i.e. for all instances. */
@ExportToTypeScript
public class RoleAssignmentWithGlobalInfo extends RoleAssignment {

	/** Whether the role is assigned for all instances. */
	@JsonProperty("isGlobal")
	public final boolean isGlobal;

	/** Constructor. */
	public RoleAssignmentWithGlobalInfo(ESubjectType subjectType, String subjectId, String roleName,
			boolean isGlobal) {
		super(subjectType, subjectId, roleName);
		this.isGlobal = isGlobal;
	}

	@Override
	public boolean equals(@Nullable Object other) {
		return super.equals(other) && isGlobal == ((RoleAssignmentWithGlobalInfo) other).isGlobal;
	}

	@Override
	public int hashCode() {
		return Objects.hash(super.hashCode(), isGlobal);
	}
}
