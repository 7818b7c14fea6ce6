package com.melnevo.index.repository.tfs.client.model;

import com.fasterxml.jackson.annotation.JsonValue;

/** How far below a path the REST API lists items. */
public enum ETfvcRecursionType {

	/** Only the item itself. */
	NONE("none"),

	/** The item and its direct children. */
	ONE_LEVEL("oneLevel"),

	/** The item and all items below. */
	FULL("full");

	private final String apiValue;

	ETfvcRecursionType(String apiValue) {
		this.apiValue = apiValue;
	}

	/** Returns the value of the REST API. */
	@JsonValue
	@Override
	public String toString() {
		return apiValue;
	}
}
