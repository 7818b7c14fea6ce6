/*
 * Holds the additional assignees of one specification item, resolved to user info, as a record
 * Jackson can build from JSON.
 */
package com.melnevo.index.requirements_tracing.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.user.UserInfo;

import java.util.List;

public record SpecItemUserResolution(@JsonProperty List<UserInfo> resolvedAdditionalAssignees) {

	/**
	 * Marks this canonical constructor for Jackson; the list is stored as given.
	 */
	@JsonCreator
	public SpecItemUserResolution(@JsonProperty List<UserInfo> resolvedAdditionalAssignees) {
		this.resolvedAdditionalAssignees = resolvedAdditionalAssignees;
	}
}
