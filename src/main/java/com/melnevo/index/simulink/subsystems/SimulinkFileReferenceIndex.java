package com.melnevo.index.simulink.subsystems;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.ImmutablePair;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Stores for each Simulink file the names of the files it refers to: libraries (by model name), referenced models
 * and subsystems (by name) and data dictionaries (by file name). Used to find the files affected by a change of a
 * library or dictionary.
 */
@Index(name = SimulinkFileReferenceIndex.INDEX_NAME, options = { EStorageOption.BRANCHED }, valueClasses = {
		ArrayList.class, String.class })
public class SimulinkFileReferenceIndex extends SerializationBasedValueIndexBase<ArrayList<String>> implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "simulink-file-references";

	/** Constructor. */
	public SimulinkFileReferenceIndex(IStore store) {
		super(store);
	}

	/** Stores the referenced names of the given files. */
	public void setReferences(PairList<String, ArrayList<String>> references) throws StorageException {
		setValues(references);
	}

	/** Removes the entries of the given files. */
	public void removeReferences(Collection<String> uniformPaths) throws StorageException {
		removeValues(uniformPaths);
	}

	/** Returns the paths of the files that refer to any of the given names (compared ignoring case). */
	public Set<String> getReferencingPaths(Collection<String> names) throws StorageException {
		Set<String> lowerCaseNames = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
		lowerCaseNames.addAll(names);
		Set<String> result = new TreeSet<>();
		for (ImmutablePair<String, ArrayList<String>> entry : getAllEntries()) {
			if (entry.getSecond().stream().anyMatch(lowerCaseNames::contains)) {
				result.add(entry.getFirst());
			}
		}
		return result;
	}
}
