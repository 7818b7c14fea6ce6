package com.melnevo.index.requirements_tracing.tools.polarion.model.polarion;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/** A work item type of a Polarion project (an option of its "type" enumeration). */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PolarionWorkItemType {

	/** The ID of the type, as used in work items and queries. */
	@JsonProperty("id")
	private final String id;

	/** The display name of the type. */
	@JsonProperty("name")
	private final String name;

	/** Constructor. */
	@JsonCreator
	public PolarionWorkItemType(@JsonProperty("id") String id, @JsonProperty("name") String name) {
		this.id = id;
		this.name = name;
	}

	/** Returns the ID of the type. */
	public String getId() {
		return id;
	}

	/** Returns the display name of the type. */
	public String getName() {
		return name;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof PolarionWorkItemType type && Objects.equals(id, type.id)
				&& Objects.equals(name, type.name);
	}

	@Override
	public int hashCode() {
		return Objects.hash(id, name);
	}

	@Override
	public String toString() {
		return id + " (" + name + ")";
	}
}
