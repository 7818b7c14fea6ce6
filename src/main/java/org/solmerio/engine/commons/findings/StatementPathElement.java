package org.solmerio.engine.commons.findings;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.Objects;
import java.util.SortedSet;
import java.util.TreeSet;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One step of the statement path of a finding (e.g. the flow of a tainted value): its location, a description and
 * the indices of the preceding steps in the path.
 */
public class StatementPathElement implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The indices of the preceding elements of the path, sorted. */
	@JsonProperty("predecessorPathElements")
	private final SortedSet<Integer> predecessorPathElements;

	/** The location of the step. */
	@JsonProperty("location")
	private TextRegionLocation location;

	/** The description of the step. */
	@JsonProperty("description")
	private final @Nullable String description;

	/** Constructor. */
	@JsonCreator
	public StatementPathElement(@JsonProperty("predecessorPathElements") Collection<Integer> predecessorPathElements,
			@JsonProperty("location") TextRegionLocation location,
			@JsonProperty("description") @Nullable String description) {
		this.predecessorPathElements = new TreeSet<>(predecessorPathElements);
		this.location = location;
		this.description = description;
	}

	/** Returns the indices of the preceding elements of the path, sorted. */
	public SortedSet<Integer> getPredecessorPathElements() {
		return Collections.unmodifiableSortedSet(predecessorPathElements);
	}

	/** Returns the location of the step. */
	public TextRegionLocation getLocation() {
		return location;
	}

	/** Sets the location of the step. */
	public void setLocation(TextRegionLocation location) {
		this.location = location;
	}

	/** Returns the description of the step. */
	public @Nullable String getDescription() {
		return description;
	}

	@Override
	public boolean equals(@Nullable Object other) {
		if (this == other) {
			return true;
		}
		if (!(other instanceof StatementPathElement otherElement)) {
			return false;
		}
		return predecessorPathElements.equals(otherElement.predecessorPathElements)
				&& location.equals(otherElement.location) && Objects.equals(description, otherElement.description);
	}

	@Override
	public int hashCode() {
		return Objects.hash(predecessorPathElements, location, description);
	}

	@Override
	public String toString() {
		return description + " at " + location + " after " + predecessorPathElements;
	}
}
