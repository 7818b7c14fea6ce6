package com.melnevo.core.log.worker;


import org.solmerio.engine.index.core.LogIndexBase;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/** The global log of the critical events (e.g. reschedulings) of the workers. */
@Index(name = GlobalCriticalEventWorkerLogIndex.INDEX_NAME, options = EStorageOption.COMPRESSED)
public class GlobalCriticalEventWorkerLogIndex extends LogIndexBase<ShortCriticalEventWorkerLog, DetailedWorkerLog> implements IGlobalIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "global-critical-event-worker-log";

	/** Constructor. */
	public GlobalCriticalEventWorkerLogIndex(IStore store) {
		super(store);
	}
}
