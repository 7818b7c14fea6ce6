package com.melnevo.index.repository.sap.abapsystem.importer;

import java.time.Instant;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/** Stores when the last full synchronization of each SAP connection completed. */
@Index(name = AbapFullSyncCompletionIndex.INDEX_NAME)
public class AbapFullSyncCompletionIndex implements IGlobalIndex {

	/** The index name. */
	public static final String INDEX_NAME = "abap-full-sync-completion";

	private final ValueIndex<String> delegate;

	public AbapFullSyncCompletionIndex(IStore store) {
		delegate = ValueIndex.forString(store);
	}

	/** Records that a full synchronization of the connection completed at the given time. */
	public void setCompletionTime(String sapConnectionId, Instant completionTime) throws StorageException {
		delegate.setValue(sapConnectionId, String.valueOf(completionTime.toEpochMilli()));
	}

	/** Returns when the last full synchronization of the connection completed, or null if none did. */
	public @Nullable Instant getCompletionTime(String sapConnectionId) throws StorageException {
		String value = delegate.getValue(sapConnectionId);
		return value == null ? null : Instant.ofEpochMilli(Long.parseLong(value));
	}
}
