package org.solmerio.engine.persistence.index;

import java.util.concurrent.locks.Lock;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.function.ConsumerWithException;
import org.solmerio.lib.commons.function.FunctionWithException;

/**
 * Index whose data is only accessed while holding the lock of its store, through an access object of type A.
 */
public abstract class LockableIndex<A> {

	/** The store of the index. */
	private final IStore store;

	/** Constructor. */
	protected LockableIndex(IStore store) {
		this.store = store;
	}

	/** Creates the access object working on the store. */
	protected abstract A getIndexAccess(IStore store);

	/** Runs the action with the access object while holding the lock. */
	public void runWithLock(ConsumerWithException<A, StorageException> action) throws StorageException {
		computeWithLock(access -> {
			action.accept(access);
			return null;
		});
	}

	/** Computes the result with the access object while holding the lock. */
	public <R> R computeWithLock(FunctionWithException<A, R, StorageException> computation) throws StorageException {
		Lock lock = store.obtainLock("lockable-index");
		lock.lock();
		try {
			return computation.apply(getIndexAccess(store));
		} finally {
			lock.unlock();
		}
	}
}
