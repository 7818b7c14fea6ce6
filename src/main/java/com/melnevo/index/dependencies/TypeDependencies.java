package com.melnevo.index.dependencies;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Encapsulates dependencies from one type to a set of others.
 */
@IndexValueClass
public class TypeDependencies implements Serializable {

	/** Version used for Java object serialization. */
	private static final long serialVersionUID = 1;

	/**
	 * The depending type.
	 */
	@JsonProperty
	private final String type;

	/**
	 * The depended-on types and the locations in which the dependency occurs.
	 */
	@JsonProperty
	private final Map<String, List<ElementLocation>> dependencies;

	/**
	 * Creates a new instance.
	 * 
	 * @param type
	 *            the depending type.
	 * @param dependencies
	 *            the depended-on types and the locations in which the dependency occurs.
	 */
	public TypeDependencies(String type, ListMap<String, ElementLocation> dependencies) {
		// A null or empty depending type is rejected, since it is the identity of this entry.
		CCSMAssert.isFalse(StringUtils.isEmpty(type), "type must not be empty");
		CCSMAssert.isNotNull(dependencies);

		this.type = type;
		this.dependencies = new HashMap<>();
		// Only keys present in the ListMap are copied; the location lists themselves are shared,
		// not copied.
		for (String dependency : dependencies.getKeys()) {
			this.dependencies.put(dependency, dependencies.getCollection(dependency));
		}
	}

	/** Returns the depending type. */
	public String getType() {
		return type;
	}

	/** Returns the depended-on types. */
	public UnmodifiableSet<String> getDependencies() {
		// The key set is exposed read-only so the map cannot be changed through it.
		return CollectionUtils.asUnmodifiable(dependencies.keySet());
	}

	/** Returns a copy of the dependency locations map. */
	public Map<String, List<ElementLocation>> getDependencyLocations() {
		// Only the map is copied; its location lists are still the stored ones and remain mutable.
		return new HashMap<>(dependencies);
	}

	@Override
	public String toString() {
		return type + " -> " + dependencies;
	}

}
