package com.melnevo.core.log.service;

import org.solmerio.engine.index.core.DetailedServiceLog;
import org.solmerio.engine.index.core.LogIndexBase;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/** The global log of all service calls. */
@Index(name = GlobalServiceLogIndex.INDEX_NAME, options = EStorageOption.COMPRESSED)
public class GlobalServiceLogIndex extends LogIndexBase<ShortServiceLog, DetailedServiceLog> implements IGlobalIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "global-service-log";

	/** Constructor. */
	public GlobalServiceLogIndex(IStore store) {
		super(store);
	}
}
