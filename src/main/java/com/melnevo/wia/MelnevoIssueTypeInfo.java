/*
 * Holds an immutable pair of nullable strings, a type and its abbreviation, which Jackson builds
 * through the annotated constructor and Java serialization can store. Equality and hash code both
 * depend on exactly these two strings, so instances with matching values, including nulls, behave
 * as the same key.
 */
package com.melnevo.wia;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.test.IndexValueClass;

@IndexValueClass(containedInBackup = true)
public class MelnevoIssueTypeInfo implements Serializable {

	/**
	 * Version value for Java serialization.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The JSON key here must match the constructor's parameter name so that reading and writing
	 * use the same property.
	 */
	@JsonProperty("type")
	private final @Nullable String type;

	@JsonProperty("typeAbbreviation")
	private final @Nullable String typeAbbreviation;

	public @Nullable String getType() {
		return type;
	}

	public @Nullable String getTypeAbbreviation() {
		return typeAbbreviation;
	}

	/** Constructor employed by Jackson for JSON (de-)serialization. */
	@JsonCreator
	public MelnevoIssueTypeInfo(@JsonProperty(value = "type") @Nullable String type,
			@JsonProperty(value = "typeAbbreviation") @Nullable String typeAbbreviation) {
		this.type = type;
		this.typeAbbreviation = typeAbbreviation;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		MelnevoIssueTypeInfo that = (MelnevoIssueTypeInfo) o;
		// Objects.equals treats two nulls as equal, so a pair of all-null infos compares equal.
		return Objects.equals(type, that.type) && Objects.equals(typeAbbreviation, that.typeAbbreviation);
	}

	@Override
	public int hashCode() {
		// Objects.hash accepts null fields, keeping this consistent with equals.
		return Objects.hash(type, typeAbbreviation);
	}

	@Override
	public String toString() {
		return "MelnevoIssueTypeInfo{type='" + type + "', typeAbbreviation='" + typeAbbreviation + "'}";
	}
}
