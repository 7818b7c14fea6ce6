package com.melnevo.index.dependencies;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/** Stores for each file the dependencies of the types declared in it. */
@Index(name = TypeDependencyIndex.INDEX_NAME, options = { EStorageOption.BRANCHED,
		EStorageOption.COMPRESSED }, valueClasses = { ArrayList.class, TypeDependencies.class })
public class TypeDependencyIndex extends SerializationBasedValueIndexBase<ArrayList<TypeDependencies>>
		implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "type-dependencies";

	/** Constructor. */
	public TypeDependencyIndex(IStore store) {
		super(store);
	}

	/** Returns the type dependencies of all files. */
	public PairList<String, ArrayList<TypeDependencies>> getAllTypeDependencies() throws StorageException {
		return getAllEntries();
	}

	/** Returns the type dependencies of the given files (files without entry are left out). */
	public PairList<String, ArrayList<TypeDependencies>> getTypeDependenciesPerUniformPath(List<String> uniformPaths)
			throws StorageException {
		PairList<String, ArrayList<TypeDependencies>> result = new PairList<>();
		List<ArrayList<TypeDependencies>> values = getValues(uniformPaths);
		for (int i = 0; i < uniformPaths.size(); i++) {
			if (values.get(i) != null) {
				result.add(uniformPaths.get(i), values.get(i));
			}
		}
		return result;
	}

	/** Returns the type dependencies of the given files in one list. */
	public List<TypeDependencies> getTypeDependencies(List<String> uniformPaths) throws StorageException {
		List<TypeDependencies> result = new ArrayList<>();
		for (ArrayList<TypeDependencies> dependencies : getValues(uniformPaths)) {
			if (dependencies != null) {
				result.addAll(dependencies);
			}
		}
		return result;
	}
}
