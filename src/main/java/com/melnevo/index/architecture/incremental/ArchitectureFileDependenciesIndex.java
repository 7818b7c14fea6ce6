package com.melnevo.index.architecture.incremental;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

import org.solmerio.lib.commons.collections.ListMap;

/** Holds the dependencies between files in the scope of file-based architectures. */
@Index(name = ArchitectureFileDependenciesIndex.INDEX_NAME, options = { EStorageOption.BRANCHED,
		EStorageOption.COMPRESSED }, valueClasses = ListMap.class)
public class ArchitectureFileDependenciesIndex extends ArchitectureDependenciesIndexBase implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "architecture-file-dependencies";

	/** Constructor. */
	public ArchitectureFileDependenciesIndex(IStore store) {
		super(store);
	}
}
