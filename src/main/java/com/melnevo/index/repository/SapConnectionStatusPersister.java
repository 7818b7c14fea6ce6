package com.melnevo.index.repository;

import org.solmerio.engine.persistence.store.StorageException;

import com.melnevo.index.repository.sap.abapsystem.importer.SapConnectionStatusIndex;
import com.melnevo.index.repository.sap.abapsystem.importer.SapConnectionStatusIndex.ESapConnectionState;

/** Records the state of the connection to one SAP system while its exports are imported. */
public class SapConnectionStatusPersister {

	private final SapConnectionStatusIndex statusIndex;

	private final String sapConnectionId;

	public SapConnectionStatusPersister(SapConnectionStatusIndex statusIndex, String sapConnectionId) {
		this.statusIndex = statusIndex;
		this.sapConnectionId = sapConnectionId;
	}

	/** Stores the state with a message explaining it. */
	public void setStatus(ESapConnectionState state, String message) throws StorageException {
		statusIndex.setStatus(sapConnectionId, state, message);
	}
}
