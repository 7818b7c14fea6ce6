/*
 * Collects cross-project locks for schema entries marked mountable and later takes them all at
 * once. Callers first call collectNeededLocks for each store or storage index, then lock(), then
 * unlock(). Entries without the mountable option add nothing, so lock() and unlock() then touch
 * only the global acquire lock or nothing. The collected list is never cleared, so each collect
 * call adds another lock.
 */
package org.solmerio.engine.index.run.worker;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;

import org.solmerio.engine.persistence.distribution.ILockProvider;
import org.solmerio.engine.persistence.index.IMountableStorageIndex;
import org.solmerio.engine.persistence.index.IStorageIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/** The standard locking for worker jobs. */
public class MountedStorageSystemLockSupport implements ICrossProjectLockSupport {

	private static final String CROSS_PROJECT_LOCK_NAME = "cross-project-lock";

	private static final String ACQUIRE_CROSS_STORAGE_SYSTEM_ACCESS_LOCKS_LOCK_NAME = "acquire-cross-storage-system-access-locks";

	/** The locks on the mountable storages for a task involving such access. */
	private final List<Lock> storageSystemLocks = new ArrayList<>();

	/** The lock provider to obtain locks of. */
	private final ILockProvider lockProvider;

	/** C'tor. */
	public MountedStorageSystemLockSupport(ILockProvider lockProvider) {
		this.lockProvider = lockProvider;
	}

	/** {@inheritDoc} */
	@Override
	public void collectNeededLocks(SchemaEntry schemaEntry, IStore store) {
		if (schemaEntry.getStorageOptions().contains(EStorageOption.MOUNTABLE)) {
			storageSystemLocks.add(store.obtainLock(CROSS_PROJECT_LOCK_NAME));
		}
	}

	/** {@inheritDoc} */
	@Override
	public void collectNeededLocks(SchemaEntry schemaEntry, IStorageIndex storageIndex) {
		if (schemaEntry.getStorageOptions().contains(EStorageOption.MOUNTABLE)) {
			// Mountable entries are expected to come with a mountable storage index; the cast
			// below relies on this.
			CCSMAssert.isInstanceOf(storageIndex, IMountableStorageIndex.class);
			storageSystemLocks.add(((IMountableStorageIndex) storageIndex).obtainStoreLock(CROSS_PROJECT_LOCK_NAME));
		}
	}

	/** {@inheritDoc} */
	@Override
	public void lock() {
		// Taking all storage locks under one shared lock keeps two jobs from interleaving
		// acquisition of overlapping lock sets, which could deadlock.
		Lock acquireLocksLock = lockProvider.obtainLock(ACQUIRE_CROSS_STORAGE_SYSTEM_ACCESS_LOCKS_LOCK_NAME);
		try {
			acquireLocksLock.lock();
			storageSystemLocks.forEach(Lock::lock);
		} finally {
			// Only acquisition is guarded; the storage locks stay held until unlock().
			acquireLocksLock.unlock();
		}
	}

	/** {@inheritDoc} */
	@Override
	public void unlock() {
		storageSystemLocks.forEach(Lock::unlock);
	}

}
