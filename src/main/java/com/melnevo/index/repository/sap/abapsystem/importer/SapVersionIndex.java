package com.melnevo.index.repository.sap.abapsystem.importer;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/** Stores the last {@link SapVersion} each SAP connection reported, by connection id. */
@Index(name = SapVersionIndex.INDEX_NAME, valueClasses = SapVersion.class)
public class SapVersionIndex implements IGlobalIndex {

	/** The index name. */
	public static final String INDEX_NAME = "sap-versions";

	private final ValueIndex<SapVersion> delegate;

	public SapVersionIndex(IStore store) {
		delegate = ValueIndex.forSerializable(store);
	}

	/** Stores the version reported by the connection. */
	public void setVersion(String sapConnectionId, SapVersion version) throws StorageException {
		delegate.setValue(sapConnectionId, version);
	}

	/** Returns the versions of all connections that reported one. */
	public Map<String, SapVersion> getVersionsByConnectionId() throws StorageException {
		Map<String, SapVersion> versions = new HashMap<>();
		delegate.getAllEntries().forEach(versions::put);
		return versions;
	}

	/** Removes the versions of connections that no longer exist. */
	public void removeDeletedSapConnections(Collection<String> connectionIdsToRetain) throws StorageException {
		delegate.removeValuesMatching(connectionId -> !connectionIdsToRetain.contains(connectionId));
	}
}
