package org.solmerio.engine.index.dependencies;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.persistence.index.SerializationBasedValueProjectIndexWithDynamicNameBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;

/** Superclass of dependency indices */
public abstract class DependencyIndexBase
		extends SerializationBasedValueProjectIndexWithDynamicNameBase<ArrayList<String>> {

	/** Constructor */
	protected DependencyIndexBase(IStore store) {
		super(store);
	}

	/**
	 * Updates inverse dependencies given a dependency index or a dependency
	 * delta. This update is done by adding the new dependees (in the
	 * inverseDependencyIndex) to the old ones.
	 * 
	 * @param inverseDependencyIndex
	 *            inverse dependency index to update
	 * @param dependencyValues
	 *            dependencies to add to inverseDependencyIndex
	 * @param allUniformPaths
	 *            List of all uniformPaths. This is used to prune third-party
	 *            dependencies.
	 */
	public static void updateInverseDependencies(DependencyIndexBase inverseDependencyIndex,
			PairList<String, ArrayList<String>> dependencyValues, List<String> allUniformPaths) throws StorageException {
		PairList<String, ArrayList<String>> values = new PairList<>();

		Map<String, ArrayList<String>> inverseDependencies = invertDependencies(dependencyValues.extractFirstList(),
				dependencyValues.extractSecondList(), allUniformPaths);

		List<String> keys = new ArrayList<>(inverseDependencies.keySet());
		// The values come back in key order, so index i in oldValues belongs to keys.get(i).
		List<ArrayList<String>> oldValues = inverseDependencyIndex.getValues(keys);

		for (int i = 0; i < keys.size(); i++) {
			String key = keys.get(i);
			ArrayList<String> dependencyDelta = inverseDependencies.get(key);

			// Existing entries are merged as a set, so duplicate dependees collapse and removed
			// dependencies are never dropped here; removal goes through removeInverseDependencies.
			if (oldValues.get(i) != null) {
				// we encountered the file before - update them
				Set<String> newValues = new HashSet<>();

				newValues.addAll(oldValues.get(i));

				// Only changed entries are written back, and each write is sorted so stored lists
				// keep a stable order.
				if (newValues.addAll(dependencyDelta)) {
					// our update changed the value - compute a list in a
					// deterministic order
					values.add(key, new ArrayList<>(CollectionUtils.sort(newValues)));
				}
				// no else here - nothing changed
			} else {
				// we encountered this file the first time - new dependency list
				Collections.sort(dependencyDelta);
				values.add(key, dependencyDelta);
			}
		}

		inverseDependencyIndex.setValues(values);
	}

	/**
	 * Inverts a dependency index.
	 * 
	 * @param uniformPaths
	 *            uniformPaths for which dependencies are stored in the
	 *            dependencyIndex.
	 * @param dependencies
	 *            dependency for the element given by uniformPaths. Must not
	 *            contain nulls but instead an empty list (except for removeInverseDependencies).
	 * @param allUniformPaths
	 *            complete list of all input uniform path (including those with
	 *            absent dependencies). This is used to prune third-party
	 *            dependencies.
	 * @return inverse dependency index or dependency delta of the dependency
	 *         index or dependency delta given by uniformPaths and dependencies,
	 *         i.e. this is a map from a uniform path to the list of all
	 *         uniform paths that depend on it.
	 */
	public static Map<String, ArrayList<String>> invertDependencies(List<String> uniformPaths,
			List<ArrayList<String>> dependencies, List<String> allUniformPaths) {

		List<ArrayList<String>> prunedDependencies = new ArrayList<>();

		for (ArrayList<String> dependees : dependencies) {
			// A null list produces a null entry so that prunedDependencies stays index-aligned
			// with uniformPaths.
			if (dependees != null) {
				prunedDependencies.add(pruneThirdPartyDependencies(dependees, allUniformPaths));
			} else {
				prunedDependencies.add(null);
			}
		}

		Map<String, ArrayList<String>> result = new HashMap<>();
		// Sources are seeded as keys, so a file with no pruned dependees still gets an empty list
		// in the result.
		Set<String> uniformPathsDelta = new HashSet<>(uniformPaths);

		// compute all uniformPaths in the dependency list
		for (ArrayList<String> dependees : prunedDependencies) {
			if (dependees != null) {
				uniformPathsDelta.addAll(dependees);
			}
		}

		// fill result map with empty dependee list
		for (String uniformPath : uniformPathsDelta) {
			result.put(uniformPath, new ArrayList<>());
		}

		// build the inverse dependency index or delta
		for (int i = 0; i < prunedDependencies.size(); i++) {

			String sourceUniformPath = uniformPaths.get(i);
			ArrayList<String> dependees = prunedDependencies.get(i);

			// if dependees is null we just do nothing. This is needed for
			// removeInverseDependencies
			if (dependees != null) {
				for (String dependee : dependees) {
					result.get(dependee).add(sourceUniformPath);
				}
			}
		}

		return result;
	}

	/**
	 * Prune. If a uniform path is not contained in the complete list of all
	 * resources, it is a third-party resource and should be pruned.
	 */
	private static ArrayList<String> pruneThirdPartyDependencies(ArrayList<String> dependees,
			List<String> allUniformPaths) {
		// Going through a set removes duplicate dependees, and the result order is not defined;
		// callers sort before storing.
		return new ArrayList<>(CollectionUtils.intersectionSet(dependees, allUniformPaths));
	}

	/**
	 * Removes inverse dependencies. This is done by removing each dependee key
	 * of a given element from the value pool of the associated inverse
	 * dependencies.
	 * 
	 * @param dependencyIndex
	 *            index of dependencies to remove
	 * @param inverseDependencyIndex
	 *            index to modify
	 * @param keys
	 *            keys to remove from the project
	 */
	public static void removeInverseDependencies(DependencyIndexBase dependencyIndex,
			DependencyIndexBase inverseDependencyIndex, List<String> keys) throws StorageException {
		PairList<String, ArrayList<String>> values = new PairList<>();

		List<ArrayList<String>> dependencies = dependencyIndex.getValues(keys);
		// The pruning set is every key in the dependency index, so dependees not indexed there are
		// left out of the removal.
		Map<String, ArrayList<String>> toRemove = invertDependencies(keys, dependencies, dependencyIndex.getAllKeys());
		List<String> toRemoveKeys = new ArrayList<>(toRemove.keySet());
		List<ArrayList<String>> inverseValues = inverseDependencyIndex.getValues(toRemoveKeys);

		for (int i = 0; i < toRemoveKeys.size(); i++) {
			if (inverseValues.get(i) != null) {
				String key = toRemoveKeys.get(i);
				Set<String> oldValues = new HashSet<>(inverseValues.get(i));

				// An entry is rewritten only when something was actually removed; an emptied entry
				// is kept as an empty list, not deleted.
				if (oldValues.removeAll(toRemove.get(key))) {
					values.add(key, new ArrayList<>(CollectionUtils.sort(oldValues)));
				}
				// no else here - nothing changed
			} // no else here - entry not found for this link we are deleting.
				// We wanted to remove it anyway
		}

		inverseDependencyIndex.setValues(values);
	}
}
