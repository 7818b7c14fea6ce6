package com.melnevo.index.repository.artifact_store.s3;

import org.solmerio.engine.persistence.index.IProjectIndexWithDynamicName;
import org.solmerio.engine.persistence.index.ISerializer;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SimpleCrudIndex;
import org.solmerio.engine.persistence.index.SimpleCrudIndex.ESingletonKey;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.DelegatingPartitionStore;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.function.ConsumerWithException;
import org.jspecify.annotations.NonNull;

/** Helper class to keep track of the synchronization state between an S3 bucket and the Melnevo artifact store. */
@Index(name = S3SynchronizationStateIndex.PLACEHOLDER, options = { EStorageOption.COMPRESSED,
		EStorageOption.NO_ROLLBACK })
public class S3SynchronizationStateIndex implements IProjectIndexWithDynamicName {

	// Stands in for the index name in the annotation; each instance gets its real, per-connector
	// name through setName, built by createIndexName from this placeholder.
	public static final String PLACEHOLDER = "s3-synchronization-state-placeholder";

	/** The missed entries, counted per key. Stored as a single value in the "missed-entries" partition. */
	private final SimpleCrudIndex<SimpleCrudIndex.ESingletonKey, CounterSet<String>> missedEntriesDelegate;

	/** The index name. Dynamically set by the index framework using {@link #setName(String)}. */
	private String name;

	// All missed-entry data lives in the "missed-entries" partition of the given store, under the
	// one singleton key.
	public S3SynchronizationStateIndex(IStore store) {
		this.missedEntriesDelegate = SimpleCrudIndex.forSingleKey(new DelegatingPartitionStore(store, "missed-entries"),
				ISerializer.forSerializable());
	}

	/** Returns the index name for the given connector. */
	public static @NonNull String createIndexName(String connectorId) {
		return IProjectIndexWithDynamicName.createIndexName(connectorId, PLACEHOLDER);
	}

	public String getName() {
		return name;
	}

	public void setName(String indexName) {
		this.name = indexName;
	}

	// Reads the stored counters, or a new empty set if none exist, lets the consumer change them
	// and writes them back. All of this runs under one lock, so concurrent updates cannot
	// overwrite each other's counts. If the consumer throws, nothing is written.
	public void updateMissedEntries(ConsumerWithException<? super CounterSet<String>, StorageException> consumer)
			throws StorageException {
		missedEntriesDelegate.runLocked("", () -> {
			CounterSet<String> state = missedEntriesDelegate
					.get(ESingletonKey.INSTANCE)
					.orElseGet(CounterSet::new);
			consumer.accept(state);
			missedEntriesDelegate.put(ESingletonKey.INSTANCE, state);
		});
	}

	// Reads under the same lock as updates, so it never sees a half-written state. Returns an
	// empty set when nothing was stored yet.
	public CounterSet<String> getMissedEntries() throws StorageException {
		return missedEntriesDelegate.computeLocked("", () -> missedEntriesDelegate
				.get(ESingletonKey.INSTANCE)
				.orElseGet(CounterSet::new));
	}

}
