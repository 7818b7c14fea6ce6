package com.melnevo.index.dependencies;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Stores information about external dependencies.
 */
@IndexValueClass(containedInBackup = true)
public class ExternalDependencyInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The external dependencies.
	 */
	@JsonProperty
	private final List<Dependency> dependencies = new ArrayList<>();

	/** Constructor. */
	@JsonCreator
	public ExternalDependencyInfo(@JsonProperty Collection<Dependency> dependencies) {
		// The given collection's elements are copied into this list, so later changes to that
		// collection do not affect this instance; a null argument fails here.
		this.dependencies.addAll(dependencies);
	}

	/** Returns the dependencies. */
	public List<Dependency> getDependencies() {
		// Returns the internal list itself, so callers can modify the stored dependencies.
		return dependencies;
	}

	/**
	 * A single dependency on an external target.
	 */
	@IndexValueClass(containedInBackup = true)
	public static class Dependency implements Serializable {

		private static final long serialVersionUID = 1L;

		/** The target of the dependency */
		@JsonProperty
		private String target;

		/** The locations, where the dependency is mentioned. */
		@JsonProperty
		private List<TextRegionLocation> locations;

		/** Constructor. */
		@JsonCreator
		public Dependency(@JsonProperty String target, @JsonProperty List<TextRegionLocation> locations) {
			this.target = target;
			// The list is kept as given, not copied, so it is shared with the caller and may be
			// null.
			this.locations = locations;
		}

		/** Returns the target of the dependency. */
		public String getTarget() {
			return target;
		}

		/** Returns the locations, where the dependency is mentioned. */
		public List<TextRegionLocation> getLocations() {
			return locations;
		}

	}
}
