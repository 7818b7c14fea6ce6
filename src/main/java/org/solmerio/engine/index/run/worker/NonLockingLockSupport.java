package org.solmerio.engine.index.run.worker;

import org.solmerio.engine.persistence.index.IStorageIndex;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.engine.persistence.store.IStore;

/** Lock-support implementation which does no locking at all. */
public class NonLockingLockSupport implements ICrossProjectLockSupport {

	/** {@inheritDoc} */
	@Override
	public void collectNeededLocks(SchemaEntry schemaEntry, IStore store) {
		// nothing
	}

	/** {@inheritDoc} */
	@Override
	public void collectNeededLocks(SchemaEntry schemaEntry, IStorageIndex storageIndex) {
		// nothing
	}

	/** {@inheritDoc} */
	@Override
	public void lock() {
		// nothing
	}

	/** {@inheritDoc} */
	@Override
	public void unlock() {
		// nothing
	}

}
