package org.solmerio.engine.index.core;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/** The index of the critical events (e.g. reschedulings) of the workers of maintenance jobs. */
@Index(name = CriticalEventWorkerLogIndex.INDEX_NAME, options = EStorageOption.COMPRESSED)
public class CriticalEventWorkerLogIndex extends LogIndexBase<CriticalEventShortWorkerLog, DetailedWorkerLog> implements IGlobalIndex {

	/** Index name. */
	public static final String INDEX_NAME = "critical-event-worker-log";

	/** Constructor. */
	public CriticalEventWorkerLogIndex(IStore store) {
		super(store);
	}

	/** Stores the given short log of a critical event of a worker (it has no detailed log). */
	public void insertWorkerLog(CriticalEventShortWorkerLog shortLog) throws StorageException {
		insertLog(shortLog, null);
	}
}
