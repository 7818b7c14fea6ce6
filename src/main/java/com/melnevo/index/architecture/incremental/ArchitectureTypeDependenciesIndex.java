package com.melnevo.index.architecture.incremental;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.ImmutablePair;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;

/** Holds the dependencies between types in the scope of type-based architectures. */
@Index(name = ArchitectureTypeDependenciesIndex.INDEX_NAME, options = { EStorageOption.BRANCHED,
		EStorageOption.COMPRESSED }, valueClasses = ListMap.class)
public class ArchitectureTypeDependenciesIndex extends ArchitectureDependenciesIndexBase implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "architecture-type-dependencies";

	/** Constructor. */
	public ArchitectureTypeDependenciesIndex(IStore store) {
		super(store);
	}

	/**
	 * Removes the dependencies of the given types and those read from the given files as {@link #removeLocations}
	 * does. The entries are read only when keys are given, not on each commit that deletes no file.
	 */
	@Override
	public void removeDependencies(Collection<String> keys) throws StorageException {
		if (!keys.isEmpty()) {
			removeLocations(keys);
		}
	}

	/**
	 * Removes the dependencies of the given types and those read from the given files: each type's locations in these
	 * files go from its entry (with the types depended on only there). An entry left with no location stays, since
	 * another file may still declare its type. Returns the types whose entries hold no location (also those that never
	 * had one).
	 */
	public List<String> removeLocations(Collection<String> keys) throws StorageException {
		super.removeDependencies(keys);
		Set<String> files = new HashSet<>(keys);
		List<String> unlocated = new ArrayList<>();
		PairList<String, ListMap<String, ElementLocation>> reduced = new PairList<>();
		for (ImmutablePair<String, ListMap<String, ElementLocation>> entry : getAllEntries()) {
			ListMap<String, ElementLocation> kept = new ListMap<>();
			entry.getSecond().forEach((type, locations) -> {
				List<ElementLocation> rest = locations.stream()
						.filter(location -> !files.contains(location.getUniformPath())).toList();
				if (!rest.isEmpty() || locations.isEmpty()) {
					kept.addAll(type, rest);
				}
			});
			if (kept.getValueCount() == 0) {
				unlocated.add(entry.getFirst());
			}
			if (kept.getValueCount() < entry.getSecond().getValueCount()) {
				reduced.add(entry.getFirst(), kept);
			}
		}
		setValues(reduced);
		return unlocated;
	}
}
