package org.solmerio.engine.persistence.store.profiler;

import org.solmerio.engine.persistence.store.profiler.DetailedStorageProfiler.EStoreOperation;

/** Is told about every operation of a {@link MeasuringStore}. */
@FunctionalInterface
public interface IStoreOperationListener {

	/**
	 * Called after an operation finished.
	 *
	 * @param storeName
	 *            the name of the store as "storage system/store"
	 * @param keyCount
	 *            the number of keys the operation read, wrote or removed
	 * @param keyBytes
	 *            the number of key bytes read
	 * @param valueBytes
	 *            the number of value bytes read
	 */
	void operationPerformed(String storeName, EStoreOperation operation, long keyCount, long keyBytes,
			long valueBytes, long durationNanos);
}
