package com.melnevo.index.architecture;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Stores for each file the architectures that reference it, i.e. that map it to a component or whose assessed
 * dependencies start or end in it.
 */
@Index(name = ArchitectureReferenceIndex.INDEX_NAME, options = EStorageOption.BRANCHED, valueClasses = ArrayList.class)
public class ArchitectureReferenceIndex extends SerializationBasedValueIndexBase<ArrayList<String>>
		implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "architecture-references";

	/** Constructor. */
	public ArchitectureReferenceIndex(IStore store) {
		super(store);
	}

	/** Removes the files. */
	public void removeFiles(Collection<String> uniformPaths) throws StorageException {
		removeValues(uniformPaths);
	}

	/**
	 * Replaces the references of the architectures: afterwards, the architectures reference exactly the given files
	 * (an architecture without files references none).
	 */
	public void setReferences(Map<String, ? extends Collection<String>> filesByArchitecture) throws StorageException {
		Map<String, Set<String>> references = new HashMap<>();
		Set<String> changedFiles = new HashSet<>();
		for (var entry : getAllEntries()) {
			Set<String> architectures = new TreeSet<>(entry.getSecond());
			if (architectures.removeAll(filesByArchitecture.keySet())) {
				changedFiles.add(entry.getFirst());
			}
			references.put(entry.getFirst(), architectures);
		}
		filesByArchitecture.forEach((architecture, files) -> files.forEach(file -> {
			references.computeIfAbsent(file, key -> new TreeSet<>()).add(architecture);
			changedFiles.add(file);
		}));
		PairList<String, ArrayList<String>> changed = new PairList<>();
		for (String file : changedFiles) {
			if (references.get(file).isEmpty()) {
				removeValue(file);
			} else {
				changed.add(file, new ArrayList<>(references.get(file)));
			}
		}
		setValues(changed);
	}
}
