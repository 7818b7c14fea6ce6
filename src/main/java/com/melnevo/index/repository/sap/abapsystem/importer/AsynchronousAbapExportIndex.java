package com.melnevo.index.repository.sap.abapsystem.importer;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/** Stores the pending {@link AsynchronousAbapExport} of each SAP connection. */
@Index(name = AsynchronousAbapExportIndex.INDEX_NAME, valueClasses = AsynchronousAbapExport.class)
public class AsynchronousAbapExportIndex implements IGlobalIndex {

	/** The index name. */
	public static final String INDEX_NAME = "asynchronous-abap-exports";

	private final ValueIndex<AsynchronousAbapExport> delegate;

	public AsynchronousAbapExportIndex(IStore store) {
		delegate = ValueIndex.forSerializable(store);
	}

	/** Records the pending export of the connection, replacing an earlier one. */
	public void setScheduledExport(String sapConnectionId, AsynchronousAbapExport export) throws StorageException {
		delegate.setValue(sapConnectionId, export);
	}

	/** Returns the pending export of the connection, or null. */
	public @Nullable AsynchronousAbapExport getScheduledExportFor(String sapConnectionId) throws StorageException {
		return delegate.getValue(sapConnectionId);
	}

	/** Forgets the pending export of the connection, e.g. after its result was fetched. */
	public void removeScheduledExport(String sapConnectionId) throws StorageException {
		delegate.removeValue(sapConnectionId);
	}
}
