/*
 * Wraps another store, times each operation with System.nanoTime and reports the duration, key
 * count and read bytes to a listener under a "storage system/store" name. Point operations and
 * batches compute their figures directly from the arguments and results. Scans instead pass a
 * CountingCallback to the delegate, which tallies entries as they are delivered and reports once
 * the scan returns. Each report is made only after the delegated call returns normally, so an
 * operation that throws is never reported.
 */
package org.solmerio.engine.persistence.store.profiler;

import java.util.List;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.base.DelegatingStore;
import org.solmerio.engine.persistence.store.profiler.DetailedStorageProfiler.EStoreOperation;
import org.solmerio.lib.commons.collections.PairList;

/** A store that measures the duration, keys and read bytes of every operation and tells a listener about it. */
public class MeasuringStore extends DelegatingStore {

	/** The name of the store as "storage system/store". */
	private final String storeName;

	/** The listener of the operations. */
	private final IStoreOperationListener listener;

	/** Constructor. */
	public MeasuringStore(IStore store, String storeName, IStoreOperationListener listener) {
		super(store);
		this.storeName = storeName;
		this.listener = listener;
	}

	@Override
	public byte @Nullable [] get(byte[] key) throws StorageException {
		// The start time is taken before delegating, so the duration covers the delegate's work.
		long start = System.nanoTime();
		byte[] value = super.get(key);
		// A missing key (null value) counts 0 value bytes, but its key bytes still count; e.g. an
		// 8-byte key with a 100-byte value reports 1 key, 8 key bytes and 100 value bytes.
		report(EStoreOperation.GET, 1, key.length, value == null ? 0 : value.length, start);
		return value;
	}

	@Override
	public List<byte @Nullable []> get(List<byte[]> keys) throws StorageException {
		long start = System.nanoTime();
		List<byte @Nullable []> values = super.get(keys);
		// Byte totals are summed after the batch returns; e.g. keys of 3 and 5 bytes, one missing
		// and one with a 10-byte value, report 2 keys, 8 key bytes and 10 value bytes.
		long keyBytes = 0;
		for (byte[] key : keys) {
			keyBytes += key.length;
		}
		long valueBytes = 0;
		for (byte[] value : values) {
			// The returned list holds null for missing keys, which add no bytes.
			if (value != null) {
				valueBytes += value.length;
			}
		}
		report(EStoreOperation.BATCH_GET, keys.size(), keyBytes, valueBytes, start);
		return values;
	}

	@Override
	public void put(byte[] key, byte[] value) throws StorageException {
		long start = System.nanoTime();
		super.put(key, value);
		// Writes and removals report 0 key and value bytes because the byte counts cover only data
		// read.
		report(EStoreOperation.PUT, 1, 0, 0, start);
	}

	@Override
	public void put(PairList<byte[], byte[]> keysValues) throws StorageException {
		long start = System.nanoTime();
		super.put(keysValues);
		report(EStoreOperation.BATCH_PUT, keysValues.size(), 0, 0, start);
	}

	@Override
	public void remove(byte[] key) throws StorageException {
		long start = System.nanoTime();
		super.remove(key);
		report(EStoreOperation.REMOVE, 1, 0, 0, start);
	}

	@Override
	public void remove(List<byte[]> keys) throws StorageException {
		long start = System.nanoTime();
		super.remove(keys);
		report(EStoreOperation.BATCH_REMOVE, keys.size(), 0, 0, start);
	}

	@Override
	public void removeByPrefix(byte[] prefix) throws StorageException {
		long start = System.nanoTime();
		super.removeByPrefix(prefix);
		// The delegate returns nothing about how many keys were removed, so 0 keys are reported.
		report(EStoreOperation.REMOVE_BY_PREFIX, 0, 0, 0, start);
	}

	@Override
	public void scan(byte[] beginKey, byte @Nullable [] endKey, IKeyValueCallback callback) throws StorageException {
		long start = System.nanoTime();
		// The counted duration includes time spent in the caller's callback, since that callback
		// runs inside the delegated scan.
		CountingCallback countingCallback = new CountingCallback(callback);
		super.scan(beginKey, endKey, countingCallback);
		// The report comes after the scan, so it carries the totals of all delivered entries.
		countingCallback.report(EStoreOperation.SCAN, start);
	}

	@Override
	public void scan(byte[] prefix, IKeyValueCallback callback) throws StorageException {
		long start = System.nanoTime();
		CountingCallback countingCallback = new CountingCallback(callback);
		super.scan(prefix, countingCallback);
		countingCallback.report(EStoreOperation.SCAN, start);
	}

	@Override
	public void scanKeys(byte[] prefix, IKeyValueCallback callback) throws StorageException {
		long start = System.nanoTime();
		CountingCallback countingCallback = new CountingCallback(callback);
		super.scanKeys(prefix, countingCallback);
		countingCallback.report(EStoreOperation.SCAN_KEYS, start);
	}

	@Override
	public void scanKeys(byte[] beginKey, byte @Nullable [] endKey, IKeyValueCallback callback)
			throws StorageException {
		long start = System.nanoTime();
		CountingCallback countingCallback = new CountingCallback(callback);
		super.scanKeys(beginKey, endKey, countingCallback);
		countingCallback.report(EStoreOperation.SCAN_KEYS, start);
	}

	/** Tells the listener about the operation that started at the given nano time. */
	private void report(EStoreOperation operation, long keyCount, long keyBytes, long valueBytes, long startNanos) {
		// The end time is taken here, before the listener runs, so the listener's own work is not
		// part of the duration.
		listener.operationPerformed(storeName, operation, keyCount, keyBytes, valueBytes,
				System.nanoTime() - startNanos);
	}

	/** Counts the entries and bytes passed to the wrapped callback. */
	private class CountingCallback implements IKeyValueCallback {

		/** The wrapped callback. */
		private final IKeyValueCallback callback;

		/** The number of entries. */
		private long keyCount;

		/** The number of key bytes. */
		private long keyBytes;

		/** The number of value bytes. */
		private long valueBytes;

		/** Constructor. */
		private CountingCallback(IKeyValueCallback callback) {
			this.callback = callback;
		}

		@Override
		public void callback(byte[] key, byte[] value) throws StorageException {
			keyCount++;
			keyBytes += key.length;
			// A null value adds no value bytes but the entry and its key bytes still count.
			if (value != null) {
				valueBytes += value.length;
			}
			callback.callback(key, value);
		}

		/** Reports the scan that started at the given nano time. */
		private void report(EStoreOperation operation, long startNanos) {
			// Passes the tallies gathered during the scan to the outer store's report.
			MeasuringStore.this.report(operation, keyCount, keyBytes, valueBytes, startNanos);
		}
	}
}
