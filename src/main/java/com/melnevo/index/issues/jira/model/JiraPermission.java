/*
 * Jackson-built permission entry; all three values come through the creator and never change. Only
 * id and havePermission have getters, so key has no reader in this type.
 */
package com.melnevo.index.issues.jira.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Model class to parse a permission returned by the Jira REST API.
 */
public class JiraPermission {

	@JsonProperty
	private final String id;

	@JsonProperty
	private final String key;

	@JsonProperty
	private final boolean havePermission;

	@JsonCreator
	public JiraPermission(@JsonProperty String id, @JsonProperty String key, @JsonProperty boolean havePermission) {
		this.id = id;
		this.key = key;
		this.havePermission = havePermission;
	}

	public String getId() {
		return id;
	}

	public boolean isHavePermission() {
		return havePermission;
	}

}
