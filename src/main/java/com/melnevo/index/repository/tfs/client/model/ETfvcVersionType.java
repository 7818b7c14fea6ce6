package com.melnevo.index.repository.tfs.client.model;

import com.fasterxml.jackson.annotation.JsonValue;

/** How the REST API interprets the version of a requested item. */
public enum ETfvcVersionType {

	/** The version is a changeset number. */
	CHANGESET("changeset"),

	/** The version is the latest. */
	LATEST("latest");

	private final String apiValue;

	ETfvcVersionType(String apiValue) {
		this.apiValue = apiValue;
	}

	/** Returns the value of the REST API. */
	@JsonValue
	@Override
	public String toString() {
		return apiValue;
	}
}
