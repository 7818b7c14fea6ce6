package com.melnevo.index.dependencies;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.solmerio.engine.index.dependencies.DependencyIndexBase;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Stores for each file the files it depends on. The index is created under two names: "dependencies" (forward) and
 * "inverse-dependencies" (for each file, the files depending on it).
 */
@Index(name = "(dynamic)", valueClasses = ArrayList.class, options = { EStorageOption.BRANCHED,
		EStorageOption.COMPRESSED })
public class DependencyListIndex extends DependencyIndexBase implements IProjectIndex {

	/** Constructor. */
	public DependencyListIndex(IStore store) {
		super(store);
	}

	/** Returns the files the given files depend on (an element is {@code null} for a file without entry). */
	public List<ArrayList<String>> getDependencies(List<String> uniformPaths) throws StorageException {
		return getValues(uniformPaths);
	}

	/** Returns the files the given file depends on (empty if it has no entry). */
	public List<String> getDependencies(String uniformPath) throws StorageException {
		ArrayList<String> dependencies = getValue(uniformPath);
		if (dependencies == null) {
			return new ArrayList<>();
		}
		return dependencies;
	}

	/** Returns all files with their dependencies. */
	public PairList<String, ArrayList<String>> getAllDependencies() throws StorageException {
		return getAllEntries();
	}

	/** Returns the paths of all files with an entry. */
	public List<String> getAllUniformPaths() throws StorageException {
		return getAllKeys();
	}

	/** Stores the dependencies of the files. */
	public void setDependencies(PairList<String, ArrayList<String>> dependencies) throws StorageException {
		setValues(dependencies);
	}

	/** Removes the entries of the files. */
	public void removeDependencies(Collection<String> uniformPaths) throws StorageException {
		removeValues(uniformPaths);
	}
}
