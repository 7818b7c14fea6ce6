package com.melnevo.index.dependencies;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/** Stores for each file the dependencies that could not be resolved to a type or file of the project. */
@Index(name = UnresolvedDependenciesIndex.INDEX_NAME, options = EStorageOption.BRANCHED, valueClasses = ArrayList.class)
public class UnresolvedDependenciesIndex extends SerializationBasedValueIndexBase<ArrayList<String>>
		implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "unresolved-dependencies";

	/** Constructor. */
	public UnresolvedDependenciesIndex(IStore store) {
		super(store);
	}

	/** Stores the unresolved dependencies of the given files. */
	public void setUnresolvedDependencies(PairList<String, ArrayList<String>> dependencies) throws StorageException {
		setValues(dependencies);
	}

	/** Removes the entries of the given files. */
	public void removeUnresolvedDependencies(Collection<String> uniformPaths) throws StorageException {
		removeValues(uniformPaths);
	}

	/** Returns the unresolved dependencies of the file (empty if none). */
	public List<String> getUnresolvedDependencies(String uniformPath) throws StorageException {
		ArrayList<String> dependencies = getValue(uniformPath);
		return dependencies == null ? new ArrayList<>() : dependencies;
	}
}
