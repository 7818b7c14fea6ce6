package com.melnevo.index.requirements_tracing.tools.polarion.model.polarion;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * A link role between work items of a Polarion project (an option of its "workitem-link-role" enumeration), with
 * the names of both link directions.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PolarionWorkItemLinkRole {

	/** The ID of the link role, e.g. "parent". */
	@JsonProperty("id")
	private final String id;

	/** The name of the link seen from its source, e.g. "has parent". */
	@JsonProperty("name")
	private final String name;

	/** The name of the link seen from its target, e.g. "is parent of". */
	@JsonProperty("oppositeName")
	private final String oppositeName;

	/** Constructor. */
	@JsonCreator
	public PolarionWorkItemLinkRole(@JsonProperty("id") String id, @JsonProperty("name") String name,
			@JsonProperty("oppositeName") String oppositeName) {
		this.id = id;
		this.name = name;
		this.oppositeName = oppositeName;
	}

	/** Returns the ID of the link role. */
	public String getId() {
		return id;
	}

	/** Returns the name of the link seen from its source. */
	public String getName() {
		return name;
	}

	/** Returns the name of the link seen from its target. */
	public String getOppositeName() {
		return oppositeName;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof PolarionWorkItemLinkRole role && Objects.equals(id, role.id)
				&& Objects.equals(name, role.name) && Objects.equals(oppositeName, role.oppositeName);
	}

	@Override
	public int hashCode() {
		return Objects.hash(id, name, oppositeName);
	}

	@Override
	public String toString() {
		return id + " (" + name + " / " + oppositeName + ")";
	}
}
