package org.solmerio.engine.persistence.store.monitoring;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.IStorageSystemProviderDecorator;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.base.StoreDecoratingStorageSystemProvider;
import org.solmerio.engine.persistence.store.profiler.DetailedStorageProfiler.EStoreOperation;
import org.solmerio.engine.persistence.store.profiler.MeasuringStore;

/**
 * Monitors all store operations done through the providers it decorates: keeps per-operation summaries, which are
 * fetched periodically with {@link #reportAndResetAll()}, and reports slow operations.
 */
public class StorageSystemMonitor implements IStorageSystemProviderDecorator {

	/** The monitors by operation. */
	private final Map<EStoreOperation, OperationMonitor> monitors = new EnumMap<>(EStoreOperation.class);

	/** Constructor. */
	public StorageSystemMonitor(long slowThresholdNanos, OperationMonitor.ISlowOperationReporter reporter) {
		for (EStoreOperation operation : EStoreOperation.values()) {
			monitors.put(operation, new OperationMonitor(operation.name(), slowThresholdNanos, reporter));
		}
	}

	@Override
	public IStorageSystemProvider decorate(IStorageSystemProvider storageSystemProvider) {
		return new StoreDecoratingStorageSystemProvider(storageSystemProvider) {
			@Override
			protected IStore decorateStore(String storageSystemName, String storeName, IStore store) {
				return new MeasuringStore(store, storageSystemName + "/" + storeName,
						(name, operation, keyCount, keyBytes, valueBytes, durationNanos) -> monitors.get(operation)
								.record(name, durationNanos, keyCount));
			}
		};
	}

	/** Returns the summaries of all operations since the last call and resets them. */
	public List<OperationMonitor.Summary> reportAndResetAll() {
		List<OperationMonitor.Summary> summaries = new ArrayList<>();
		for (OperationMonitor monitor : monitors.values()) {
			summaries.add(monitor.reportAndReset());
		}
		return summaries;
	}
}
