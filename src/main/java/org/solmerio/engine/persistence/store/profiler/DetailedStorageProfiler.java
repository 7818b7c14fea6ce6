package org.solmerio.engine.persistence.store.profiler;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.solmerio.engine.persistence.store.IStore;

/** A storage profiler that also keeps statistics per store and operation and counts the opening of stores. */
public class DetailedStorageProfiler extends StorageProfiler {

	/** The operations of a store. */
	public enum EStoreOperation {
		/** Reading one key. */
		GET,
		/** Reading several keys. */
		BATCH_GET,
		/** Writing one key. */
		PUT,
		/** Writing several keys. */
		BATCH_PUT,
		/** Removing one key. */
		REMOVE,
		/** Removing several keys. */
		BATCH_REMOVE,
		/** Removing all keys with a prefix. */
		REMOVE_BY_PREFIX,
		/** Scanning keys and values. */
		SCAN,
		/** Scanning keys only. */
		SCAN_KEYS
	}

	/** The statistics by "storage system/store" name and operation. */
	private final Map<String, Map<EStoreOperation, StoreOperationStatistics>> statisticsByStore = new ConcurrentHashMap<>();

	/** How often each store was opened, by "storage system/store" name. */
	private final Map<String, Integer> storeOpenCounts = new ConcurrentHashMap<>();

	@Override
	protected IStore measure(String storeName, IStore store) {
		storeOpenCounts.merge(storeName, 1, Integer::sum);
		return super.measure(storeName, store);
	}

	@Override
	public void operationPerformed(String storeName, EStoreOperation operation, long keyCount, long keyBytes,
			long valueBytes, long durationNanos) {
		super.operationPerformed(storeName, operation, keyCount, keyBytes, valueBytes, durationNanos);
		Map<EStoreOperation, StoreOperationStatistics> statistics = statisticsByStore.computeIfAbsent(storeName,
				name -> new EnumMap<>(EStoreOperation.class));
		synchronized (statistics) {
			statistics.computeIfAbsent(operation, op -> new StoreOperationStatistics()).add(keyCount, keyBytes,
					valueBytes, durationNanos);
		}
	}

	/** Returns a snapshot of the statistics by "storage system/store" name and operation. */
	public Map<String, Map<EStoreOperation, StoreOperationStatistics>> getOperationStatisticsByStore() {
		Map<String, Map<EStoreOperation, StoreOperationStatistics>> snapshot = new HashMap<>();
		statisticsByStore.forEach((store, statistics) -> {
			Map<EStoreOperation, StoreOperationStatistics> copy = new EnumMap<>(EStoreOperation.class);
			synchronized (statistics) {
				statistics.forEach((operation, value) -> copy.put(operation, value.copy()));
			}
			snapshot.put(store, copy);
		});
		return snapshot;
	}

	/** Returns how often each store was opened, by "storage system/store" name. */
	public Map<String, Integer> getStoreOpenCounts() {
		return new HashMap<>(storeOpenCounts);
	}
}
