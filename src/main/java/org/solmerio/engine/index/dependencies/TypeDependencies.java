/*
 * Holds a type name together with a map from each dependency name to the locations where that
 * dependency occurs, filled once in the constructor from a ListMap and exposed to JSON through the
 * annotated fields; the getters return either an unmodifiable view of the dependency names or a
 * copy of the map.
 */
package org.solmerio.engine.index.dependencies;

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
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Model for type dependencies.
 */
@ExportToTypeScript
public class TypeDependencies implements Serializable {

	/** Serialisation version */
	private static final long serialVersionUID = 1L;

	/** The type. */
	@JsonProperty("type")
	private final String type;

	/** The dependency names mapped to their locations. */
	@JsonProperty("dependencies")
	private final Map<String, List<ElementLocation>> dependencies;

	/** Constructor. */
	public TypeDependencies(String type, ListMap<String, ElementLocation> dependencies) {
		// An empty type name fails the assertion before any field is set.
		CCSMAssert.isFalse(StringUtils.isEmpty(type), "type must not be empty");
		CCSMAssert.isNotNull(dependencies);
		this.type = type;
		this.dependencies = new HashMap<>();
		// Each dependency name becomes one map entry holding all of its locations as a single
		// list.
		for (String dependency : dependencies.getKeys()) {
			this.dependencies.put(dependency, dependencies.getCollection(dependency));
		}
	}

	/**
	 * Returns the type.
	 */
	public String getType() {
		return type;
	}

	/** Returns the dependencies names. */
	public UnmodifiableSet<String> getDependencies() {
		return CollectionUtils.asUnmodifiable(dependencies.keySet());
	}

	/** Returns the dependency locations. */
	public Map<String, List<ElementLocation>> getDependencyLocations() {
		// The copy is shallow: callers may add or remove entries without affecting this object,
		// but the location lists are the same instances.
		return new HashMap<>(dependencies);
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return type + " -> " + dependencies;
	}
}
