package org.solmerio.engine.index.core;

import org.solmerio.engine.index.shared.ShortWorkerLog;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * The index to persist log output created during the execution of workers on project level.
 */
@Index(name = ProjectWorkerLogIndex.INDEX_NAME, options = EStorageOption.COMPRESSED)
public class ProjectWorkerLogIndex extends LogIndexBase<ShortWorkerLog, DetailedWorkerLog> implements IProjectIndex {

	/** Index name. */
	public static final String INDEX_NAME = "project-worker-log";

	/** Constructor. */
	public ProjectWorkerLogIndex(IStore store) {
		super(store);
	}

	/** Stores the given worker log data in this index. */
	public void insertWorkerLog(WorkerLogData workerLogData) throws StorageException {
		// Passes both the short and the detailed log of the given data to insertLog in a single
		// call.
		insertLog(workerLogData.shortWorkerLog, workerLogData.detailedWorkerLog);
	}
}
