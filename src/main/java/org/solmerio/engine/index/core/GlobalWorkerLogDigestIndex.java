package org.solmerio.engine.index.core;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.rollback.IRollbackableIndex;
import org.solmerio.engine.persistence.store.IStore;

/**
 * A global index for storing worker log digests.
 */
@Index(name = GlobalWorkerLogDigestIndex.INDEX_NAME, options = {EStorageOption.COMPRESSED })
public class GlobalWorkerLogDigestIndex extends WorkerLogDigestIndexBase
		implements IGlobalIndex, IRollbackableIndex {

	/** The name of the worker log index */
	public static final String INDEX_NAME = "global-worker-log-digest";

	/** Constructor. */
	public GlobalWorkerLogDigestIndex(IStore store) {
		// All storage behaviour comes from WorkerLogDigestIndexBase; this class only fixes the
		// index name and marks it as a global, rollbackable, compressed index.
		super(store);
	}

}
