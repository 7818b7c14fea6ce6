package com.melnevo.index.dependencies;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.ImmutablePair;

/** Stores the project modules by the path of the file describing them. */
@Index(name = ProjectModuleIndex.INDEX_NAME, options = EStorageOption.BRANCHED, valueClasses = ProjectModule.class)
public class ProjectModuleIndex extends SerializationBasedValueIndexBase<ProjectModule> implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "project-modules";

	/** Constructor. */
	public ProjectModuleIndex(IStore store) {
		super(store);
	}

	/** Returns the module of the file: the module with the deepest directory containing it, or {@code null}. */
	public @Nullable ProjectModule getModuleForFile(String uniformPath) throws StorageException {
		ProjectModule result = null;
		for (ImmutablePair<String, ProjectModule> entry : getAllEntries()) {
			ProjectModule module = entry.getSecond();
			if (module.containsFile(uniformPath)
					&& (result == null || module.getDirectory().length() > result.getDirectory().length())) {
				result = module;
			}
		}
		return result;
	}
}
