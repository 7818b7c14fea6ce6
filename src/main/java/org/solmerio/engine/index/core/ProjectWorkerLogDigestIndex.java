/*
 * Declares the project-level index stored under the name "project-worker-log-digest" with
 * compression, marked as project-scoped and rollbackable. All reading and writing is inherited
 * from WorkerLogDigestIndexBase, and this class adds only its name, storage option and interfaces.
 */
package org.solmerio.engine.index.core;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.rollback.IRollbackableIndex;
import org.solmerio.engine.persistence.store.IStore;

/** This index holds worker log digests on project level. */
@Index(name = ProjectWorkerLogDigestIndex.INDEX_NAME, options = EStorageOption.COMPRESSED)
public class ProjectWorkerLogDigestIndex extends WorkerLogDigestIndexBase implements IProjectIndex, IRollbackableIndex {

	/** Index name. */
	public static final String INDEX_NAME = "project-worker-log-digest";

	/** Constructor. */
	public ProjectWorkerLogDigestIndex(IStore store) {
		// The store goes unchanged to the base class, and this class keeps no state of its own.
		super(store);
	}

}
