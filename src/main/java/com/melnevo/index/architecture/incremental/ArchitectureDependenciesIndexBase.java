package com.melnevo.index.architecture.incremental;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.ImmutablePair;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;

/**
 * Base class of the indexes holding the dependencies in the scope of architectures: for each type (or file), the
 * types (or files) it depends on with the locations of the dependencies.
 */
public abstract class ArchitectureDependenciesIndexBase extends SerializationBasedValueIndexBase<ListMap<String, ElementLocation>> {

	/** Constructor. */
	protected ArchitectureDependenciesIndexBase(IStore store) {
		super(store);
	}

	/** Stores the dependencies of the given types (or files). */
	public void storeDependencies(Map<String, ListMap<String, ElementLocation>> dependencies)
			throws StorageException {
		setValues(PairList.fromMap(dependencies));
	}

	/** Removes the dependencies of the given types (or files). */
	public void removeDependencies(Collection<String> keys) throws StorageException {
		removeValues(keys);
	}

	/** Returns for each type (or file) the types (or files) it depends on. */
	public SetMap<String, String> getDependencies() throws StorageException {
		SetMap<String, String> result = new SetMap<>();
		for (ImmutablePair<String, ListMap<String, ElementLocation>> entry : getAllEntries()) {
			result.addAll(entry.getFirst(), entry.getSecond().getKeys());
		}
		return result;
	}

	/** Returns for each type (or file) the types (or files) it depends on with the locations. */
	public Map<String, ListMap<String, ElementLocation>> getDependencyLocations() throws StorageException {
		Map<String, ListMap<String, ElementLocation>> result = new LinkedHashMap<>();
		for (ImmutablePair<String, ListMap<String, ElementLocation>> entry : getAllEntries()) {
			result.put(entry.getFirst(), entry.getSecond());
		}
		return result;
	}
}
