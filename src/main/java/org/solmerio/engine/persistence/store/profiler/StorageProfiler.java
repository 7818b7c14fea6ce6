package org.solmerio.engine.persistence.store.profiler;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.IStorageSystemProviderDecorator;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.base.StoreDecoratingStorageSystemProvider;
import org.solmerio.engine.persistence.store.profiler.DetailedStorageProfiler.EStoreOperation;

/** Counts the store operations done through the providers it decorates and the time they take. */
public class StorageProfiler implements IStorageSystemProviderDecorator, IStoreOperationListener {

	/** The number of operations. */
	private final AtomicLong numberOfCalls = new AtomicLong();

	/** The total duration of the operations. */
	private final AtomicLong timeNanos = new AtomicLong();

	@Override
	public IStorageSystemProvider decorate(IStorageSystemProvider storageSystemProvider) {
		return new StoreDecoratingStorageSystemProvider(storageSystemProvider) {
			@Override
			protected IStore decorateStore(String storageSystemName, String storeName, IStore store) {
				return measure(storageSystemName + "/" + storeName, store);
			}
		};
	}

	/** Returns the wrapper of the opened store of the given "storage system/store" name that measures it. */
	protected IStore measure(String storeName, IStore store) {
		return new MeasuringStore(store, storeName, this);
	}

	@Override
	public void operationPerformed(String storeName, EStoreOperation operation, long keyCount, long keyBytes,
			long valueBytes, long durationNanos) {
		numberOfCalls.incrementAndGet();
		timeNanos.addAndGet(durationNanos);
	}

	/** Returns the number of store operations so far. */
	public long getNumberOfCalls() {
		return numberOfCalls.get();
	}

	/** Returns the total duration of the store operations so far in milliseconds. */
	public long getTimeMillis() {
		return TimeUnit.NANOSECONDS.toMillis(timeNanos.get());
	}
}
