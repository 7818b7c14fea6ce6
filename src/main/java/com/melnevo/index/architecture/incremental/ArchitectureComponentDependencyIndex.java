/*
 * Stores one serialized value per dependency between two components of a named architecture, keyed
 * by the architecture, source and target joined with "##". Every key starts with the architecture
 * name plus the separator, so all entries of one architecture can be read or removed by prefix,
 * while single dependencies are addressed by their full key. Each write or removal is batched into
 * one call on the value index. The third removal overload reads each stored value, trims its type
 * dependencies, and then either writes it back or deletes it.
 */
package com.melnevo.index.architecture.incremental;

import com.melnevo.index.architecture.assessment.shared.Dependency;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Stores the reason for each dependency between two components of an architecture.
 */
@Index(name = ArchitectureComponentDependencyIndex.INDEX_NAME, options = EStorageOption.BRANCHED)
public class ArchitectureComponentDependencyIndex extends IndexBase implements IProjectIndex {

	/**
	 * Value index over the same store that is given to the base class; values are kept in
	 * serialized form.
	 */
	private final ValueIndex<DependencyValueClass> delegate;

	private static final String SEPARATOR = "##";
	public static final String INDEX_NAME = "architecture-component-dependency";

	public ArchitectureComponentDependencyIndex(IStore store) {
		super(store);
		delegate = ValueIndex.forSerializable(store);
	}

	/**
	 * Stores the architecture dependencies and changes of an architecture.
	 */
	public void setArchitecturesAndChanges(String architectureName, List<Dependency> dependencies) throws StorageException {
		// Example: architecture "A" with a dependency from component "C1" to "C2" is stored under
		// "A##C1##C2".
		PairList<String, DependencyValueClass> values = new PairList<>();
		for (Dependency dependency : dependencies) {
			String key = makeKey(architectureName, dependency.getSource().getName(),
					dependency.getTarget().getName());
			DependencyValueClass dto = new DependencyValueClass(dependency);
			values.add(key, dto);
		}
		delegate.setValues(values);
	}

	/**
	 * Retrieves the architecture dependencies and changes of an architecture.
	 */
	public List<DependencyValueClass> getDependencies(String architectureName)
			throws StorageException {
		// The trailing separator keeps architecture "A" from matching the keys of an architecture
		// named "AB"; when nothing matches, the result is an empty list.
		PairList<String, DependencyValueClass> entriesStartingWith = delegate.getEntriesStartingWith(architectureName + SEPARATOR);
		return entriesStartingWith.extractSecondList();
	}

	/**
	 * Removes all dependencies of the given architectures.
	 */
	public void removeDependencies(List<String> architectureNames)
			throws StorageException {
		// Each name plus the separator is used as a key prefix, so all dependencies of each listed
		// architecture are removed.
		List<String> prefixes = new ArrayList<>();
		for (String architectureName : architectureNames) {
			prefixes.add(architectureName + SEPARATOR);
		}
		delegate.removeEntriesStartingWith(prefixes);
	}

	/**
	 * Removes only the entries for the given source and target pairs and leaves the other
	 * dependencies of the architecture untouched.
	 */
	public void removeDependencies(String architectureName, List<Dependency> dependencies) throws StorageException {
		List<String> keysToDelete = new ArrayList<>();
		for (Dependency dependency : dependencies) {
			String key = makeKey(architectureName, dependency.getSource().getName(), dependency.getTarget().getName());
			keysToDelete.add(key);
		}
		delegate.removeValues(keysToDelete);
	}

	/**
	 * Removes the given type dependencies from the stored component dependencies and drops component dependencies
	 * that have no type dependencies left.
	 */
	public void removeDependencies(String architectureName, Map<String, ComponentDependencyContainer.ComponentDependency> deletedDependencies) throws StorageException {
		List<String> keysToDelete = new ArrayList<>();
		PairList<String, DependencyValueClass> keysToUpdate = new PairList<>();

		// Only the map values are used; the map keys play no part in building the storage key.
		for (Map.Entry<String, ComponentDependencyContainer.ComponentDependency> dependency : deletedDependencies.entrySet()) {
			String key = makeKey(architectureName, dependency.getValue().sourceComponent(), dependency.getValue().targetComponent());
			DependencyValueClass value = delegate.getValue(key);
			// Pairs that have no stored value are skipped rather than treated as an error.
			if (value == null) {
				continue;
			}
			// The stored value is changed in place, then deleted when no type dependency remains,
			// or written back with the rest otherwise.
			value.removeTypeDependencies(dependency.getValue().typeDependencies());
			if (value.getDependencies().isEmpty()) {
				keysToDelete.add(key);
			} else {
				keysToUpdate.add(key, value);
			}
		}
		// Each key goes into only one of the two lists, so the order of removal and update does
		// not change the result.
		delegate.removeValues(keysToDelete);
		delegate.setValues(keysToUpdate);
	}

	private static String makeKey(String architectureName, String source, String target) {
		return architectureName + SEPARATOR + source + SEPARATOR + target;
	}
}
