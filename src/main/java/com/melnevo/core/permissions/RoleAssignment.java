package com.melnevo.core.permissions;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** The assignment of a role to a subject. */
@ExportToTypeScript
public class RoleAssignment {

	/** The kind of the subject. */
	@JsonProperty("subjectType")
	public final ESubjectType subjectType;

	/** The id of the subject, e.g. a user name. */
	@JsonProperty("subjectId")
	public final String subjectId;

	/** The readable name of the role. */
	@JsonProperty("roleName")
	public final String roleName;

	/** Constructor. */
	@JsonCreator
	public RoleAssignment(@JsonProperty("subjectType") ESubjectType subjectType,
			@JsonProperty("subjectId") String subjectId, @JsonProperty("roleName") String roleName) {
		this.subjectType = subjectType;
		this.subjectId = subjectId;
		this.roleName = roleName;
	}

	@Override
	public boolean equals(@Nullable Object other) {
		if (this == other) {
			return true;
		}
		if (other == null || other.getClass() != getClass()) {
			return false;
		}
		RoleAssignment assignment = (RoleAssignment) other;
		return subjectType == assignment.subjectType && subjectId.equals(assignment.subjectId)
				&& roleName.equals(assignment.roleName);
	}

	@Override
	public int hashCode() {
		return Objects.hash(subjectType, subjectId, roleName);
	}

	@Override
	public String toString() {
		return subjectType + ":" + subjectId + "=" + roleName;
	}
}
