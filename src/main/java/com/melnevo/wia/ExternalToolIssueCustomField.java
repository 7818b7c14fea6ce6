/*
 * A serializable, Jackson-mapped record of one custom field: an id, a name, a userName flag, an
 * optional type and a value that can change after construction. Jackson builds instances through
 * the annotated four-argument constructor, while the three-argument constructor leaves type null.
 * Equality and hashing compare all five fields, including the mutable value. Static helpers turn a
 * list of fields into their names or ids.
 */
package com.melnevo.wia;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.collections.CollectionUtils;

public class ExternalToolIssueCustomField implements Serializable {

	private static final long serialVersionUID = 1L;

	@JsonProperty("id")
	private final String id;

	@JsonProperty("name")
	private final String name;

	@JsonProperty("userName")
	private final boolean userName;

	@JsonProperty("type")
	private final @Nullable String type;

	@JsonProperty("value")
	private @Nullable String value;

	/**
	 * Jackson uses this constructor; "value" is not a parameter, so it is applied afterwards
	 * through the annotated field.
	 */
	@JsonCreator
	public ExternalToolIssueCustomField(@JsonProperty("id") String id, @JsonProperty("name") String name,
			@JsonProperty("userName") boolean userName, @JsonProperty("type") @Nullable String type) {
		this.id = id;
		this.name = name;
		this.userName = userName;
		this.type = type;
	}

	public ExternalToolIssueCustomField(@JsonProperty("id") String id, @JsonProperty("name") String name,
			@JsonProperty("userName") boolean userName) {
		this.id = id;
		this.name = name;
		this.userName = userName;
		this.type = null;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public boolean isUserName() {
		return userName;
	}

	public @Nullable String getType() {
		return type;
	}

	public void setValue(@Nullable String value) {
		this.value = value;
	}

	public @Nullable String getValue() {
		return value;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		ExternalToolIssueCustomField that = (ExternalToolIssueCustomField) o;
		return userName == that.userName && Objects.equals(id, that.id) && Objects.equals(name, that.name) && Objects.equals(type, that.type) && Objects.equals(value, that.value);
	}

	/**
	 * Because value feeds the hash, calling setValue on an instance held in a hash-based set or
	 * map leaves it stored under its old hash.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(id, name, userName, type, value);
	}

	public static List<String> getNames(List<ExternalToolIssueCustomField> fields) {
		return CollectionUtils.map(fields, ExternalToolIssueCustomField::getName);
	}

	public static List<String> getIds(List<ExternalToolIssueCustomField> fields) {
		return CollectionUtils.map(fields, ExternalToolIssueCustomField::getId);
	}
}
