package com.melnevo.index.testimpact;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.test.IndexValueClass;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/** A named, stored pareto list: a list of tests (or execution units) selected by test optimization. */
@IndexValueClass(containedInBackup = true)
public class ParetoListDescriptor implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The name of the list. */
	@JsonProperty("name")
	private final String name;

	/** The uniform paths of the tests or execution units. */
	@JsonProperty("list")
	private final ArrayList<String> list;

	/** Constructor. */
	@JsonCreator
	public ParetoListDescriptor(@JsonProperty("name") String name, @JsonProperty("list") @Nullable List<String> list) {
		this.name = name;
		this.list = new ArrayList<>(Objects.requireNonNullElse(list, List.of()));
	}

	/** Returns the name of the list. */
	public String getName() {
		return name;
	}

	/** Returns the uniform paths of the tests or execution units. */
	public List<String> getList() {
		return list;
	}

	@Override
	public String toString() {
		return name + ": " + list;
	}
}
