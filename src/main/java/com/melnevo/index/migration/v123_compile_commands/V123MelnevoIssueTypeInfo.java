/*
 * Holds an issue's type name and its abbreviation as an immutable, serializable value. Jackson
 * writes it from the fields and reads it through the annotated constructor, and either part may be
 * null.
 */
package com.melnevo.index.migration.v123_compile_commands;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Objects;

import org.jspecify.annotations.Nullable;

/**
 * Model for type information.
 */
public class V123MelnevoIssueTypeInfo implements Serializable {

	private static final long     serialVersionUID = 1L;
	@JsonProperty
	private final        @Nullable String type;
	@JsonProperty
	private final        @Nullable String typeAbbreviation;

	/**
	 * Returns the type.
	 */
	public @Nullable String getType() {
		return type;
	}

	/**
	 * Returns the type abbreviation.
	 */
	public @Nullable String getTypeAbbreviation() {
		return typeAbbreviation;
	}

	/**
	 * Creates a type info from the given parameters
	 */
	@JsonCreator
	public V123MelnevoIssueTypeInfo(@JsonProperty @Nullable String type,
			@JsonProperty @Nullable String typeAbbreviation) {
		this.type = type;
		this.typeAbbreviation = typeAbbreviation;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		// The exact class comparison means a subclass instance never equals a base instance, even
		// with the same fields.
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		V123MelnevoIssueTypeInfo that = (V123MelnevoIssueTypeInfo) o;
		// Objects.equals treats two nulls as equal, which matches Objects.hash in hashCode, so
		// equal values always hash alike.
		return Objects.equals(type, that.type) && Objects.equals(typeAbbreviation, that.typeAbbreviation);
	}

	@Override
	public int hashCode() {
		return Objects.hash(type, typeAbbreviation);
	}

	@Override
	public String toString() {
		// For type "Bug" and a null abbreviation this prints MelnevoIssueTypeInfo{type='Bug',
		// typeAbbreviation='null'}.
		return "MelnevoIssueTypeInfo{" + "type='" + type + '\'' + ", typeAbbreviation='" + typeAbbreviation + '\'' + '}';
	}
}
