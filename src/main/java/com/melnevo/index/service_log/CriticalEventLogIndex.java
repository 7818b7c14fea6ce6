/*
 * Defines a compressed global index named "critical-event-log" that stores a short critical event
 * log paired with its detailed service log. All storage logic comes from LogIndexBase; this class
 * only fixes the two log types and the index name.
 */
package com.melnevo.index.service_log;

import org.solmerio.engine.index.core.DetailedServiceLog;
import org.solmerio.engine.index.core.LogIndexBase;
import org.solmerio.engine.index.shared.ShortCriticalEventLog;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/** Stores pairs of short critical event logs and detailed service logs. */
@Index(name = CriticalEventLogIndex.INDEX_NAME, options = EStorageOption.COMPRESSED)
public class CriticalEventLogIndex extends LogIndexBase<ShortCriticalEventLog, DetailedServiceLog>
		implements IGlobalIndex {

	/** Name of this index. */
	public static final String INDEX_NAME = "critical-event-log";

	/**
	 * The store is passed unchanged to the base class, which does all reads and writes.
	 */
	public CriticalEventLogIndex(IStore store) {
		super(store);
	}
}
