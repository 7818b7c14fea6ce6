package com.melnevo.index.architecture.incremental;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

import org.solmerio.lib.commons.collections.ListMap;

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
}
