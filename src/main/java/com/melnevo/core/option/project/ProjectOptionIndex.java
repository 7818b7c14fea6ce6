/*
 * Stores each project's options in an index named "project-options", kept with backup, compression
 * and no rollback. All reading and writing comes from OptionIndexBase working on the given store.
 */
package com.melnevo.core.option.project;

import com.melnevo.core.option.OptionIndexBase;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/** Index of the options of a project. */
@Index(name = ProjectOptionIndex.INDEX_NAME, options = { EStorageOption.BACKUP, EStorageOption.NO_ROLLBACK,
		EStorageOption.COMPRESSED })
public class ProjectOptionIndex extends OptionIndexBase implements IProjectIndex {

	/** The index name. */
	public static final String INDEX_NAME = "project-options";

	/** Constructor. */
	public ProjectOptionIndex(IStore store) {
		// The store goes straight to OptionIndexBase; this class keeps no state of its own.
		super(store);
	}
}
