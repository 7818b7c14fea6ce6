package org.solmerio.engine.index.core;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/** The index of the critical events (e.g. reschedulings) of the workers of a project. */
@Index(name = ProjectCriticalEventWorkerLogIndex.INDEX_NAME, options = EStorageOption.COMPRESSED)
public class ProjectCriticalEventWorkerLogIndex extends LogIndexBase<CriticalEventShortWorkerLog, DetailedWorkerLog> implements IProjectIndex {

	/** Index name. */
	public static final String INDEX_NAME = "project-critical-event-worker-log";

	/** Constructor. */
	public ProjectCriticalEventWorkerLogIndex(IStore store) {
		super(store);
	}

	/** Stores the given short log of a critical event of a worker (it has no detailed log). */
	public void insertWorkerLog(CriticalEventShortWorkerLog shortLog) throws StorageException {
		insertLog(shortLog, null);
	}
}
