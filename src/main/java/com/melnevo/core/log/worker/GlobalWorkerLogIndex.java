package com.melnevo.core.log.worker;

import org.solmerio.engine.index.shared.ShortWorkerLog;
import org.solmerio.engine.index.core.LogIndexBase;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/** The global log of the jobs of the workers (e.g. maintenance jobs). */
@Index(name = GlobalWorkerLogIndex.INDEX_NAME, options = EStorageOption.COMPRESSED)
public class GlobalWorkerLogIndex extends LogIndexBase<ShortWorkerLog, DetailedWorkerLog> implements IGlobalIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "global-worker-log";

	/** Constructor. */
	public GlobalWorkerLogIndex(IStore store) {
		super(store);
	}
}
