package org.solmerio.engine.persistence.index;

import java.util.concurrent.locks.Lock;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.util.ConvenientStore;
import org.solmerio.lib.commons.function.RunnableWithException;
import org.solmerio.lib.commons.function.SupplierWithException;

/** Base class of indexes that work directly on their store. */
public abstract class IndexBase implements IStorageIndex {

	/** The store of the index. */
	protected final ConvenientStore store;

	/** Constructor; range queries are allowed on the store. */
	protected IndexBase(IStore store) {
		this(store, true);
	}

	/** Constructor. */
	protected IndexBase(IStore store, boolean allowRangeQueries) {
		if (store instanceof ConvenientStore convenientStore) {
			this.store = convenientStore;
		} else {
			this.store = new ConvenientStore(store, allowRangeQueries);
		}
	}

	/** Runs the action while holding the lock of the given name on the store. */
	public <E extends Exception> void runLocked(String lockName, RunnableWithException<E> action) throws E {
		Lock lock = store.obtainLock(lockName);
		lock.lock();
		try {
			action.run();
		} finally {
			lock.unlock();
		}
	}

	/** Computes the result while holding the lock of the given name on the store. */
	public <R, E extends Exception> R computeLocked(String lockName, SupplierWithException<R, E> computation)
			throws E {
		Lock lock = store.obtainLock(lockName);
		lock.lock();
		try {
			return computation.get();
		} finally {
			lock.unlock();
		}
	}

	/** Returns the lock of the given name on the store of the index. */
	public Lock obtainStoreLock(String name) {
		return store.obtainLock(name);
	}
}
