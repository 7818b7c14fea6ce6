package org.solmerio.engine.index.core;

import org.solmerio.engine.index.shared.ShortWorkerLog;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Index containing the logs of worker runs.
 */
@Index(name = WorkerLogIndex.INDEX_NAME, options = EStorageOption.COMPRESSED)
public class WorkerLogIndex extends LogIndexBase<ShortWorkerLog, DetailedWorkerLog> implements IGlobalIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "worker-log";

	public WorkerLogIndex(IStore store) {
		super(store);
	}

	/**
	 * Inserts an worker log with its detailed log into the index
	 */
	public void insertWorkerLog(WorkerLogData workerLogData) throws StorageException {
		// Both parts are stored together. The detailed log is null when the run succeeded without
		// any logging events.
		insertLog(workerLogData.shortWorkerLog, workerLogData.detailedWorkerLog);
	}

}
