/*
 * Jackson-built description of a Jira field. The creator sets id, name and schema; custom is not
 * in the creator, so Jackson sets the field directly and it stays false when absent. getType and
 * getCustomUri read through schema, so check hasSchema before calling them.
 */
package com.melnevo.index.issues.jira.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class FieldDetails {

	@JsonProperty
	private final String id;

	@JsonProperty
	private final String name;

	@JsonProperty
	boolean custom;

	@JsonProperty
	private final Schema schema;

	@JsonCreator
	public FieldDetails(@JsonProperty String id, @JsonProperty String name, @JsonProperty Schema schema) {
		this.id = id;
		this.name = name;
		this.schema = schema;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public boolean isCustom() {
		return custom;
	}

	/**
	 * With no schema object this dereference throws a NullPointerException.
	 */
	public String getType() {
		return schema.type;
	}

	public String getCustomUri() {
		return schema.custom;
	}

	public boolean hasSchema() {
		return schema != null;
	}

	public static class Schema {

		@JsonProperty
		String type;

		@JsonProperty
		String custom;

	}

}
