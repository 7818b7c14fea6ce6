package com.melnevo.core.log.service;

import org.solmerio.engine.index.core.DetailedServiceLog;
import org.solmerio.engine.index.core.LogIndexBase;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/** The global log of the critical events (e.g. rollbacks) caused by service calls. */
@Index(name = GlobalCriticalEventServiceLogIndex.INDEX_NAME, options = EStorageOption.COMPRESSED)
public class GlobalCriticalEventServiceLogIndex extends LogIndexBase<ShortCriticalEventServiceLog, DetailedServiceLog> implements IGlobalIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "global-critical-event-service-log";

	/** Constructor. */
	public GlobalCriticalEventServiceLogIndex(IStore store) {
		super(store);
	}
}
