package com.melnevo.index.repository;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;

import com.melnevo.index.repository.sap.abapsystem.importer.SapConnectionStatusIndex;
import com.melnevo.index.repository.sap.abapsystem.importer.SapConnectionStatusIndex.ESapConnectionState;

/** Records the state of the connection to one SAP system while its exports are imported. */
public class SapConnectionStatusPersister {

	private static final Logger LOGGER = LogManager.getLogger();

	private final SapConnectionStatusIndex statusIndex;

	private final String sapConnectionId;

	public SapConnectionStatusPersister(SapConnectionStatusIndex statusIndex, String sapConnectionId) {
		this.statusIndex = statusIndex;
		this.sapConnectionId = sapConnectionId;
	}

	/**
	 * Stores the state with a message explaining it. A failure to store it is only logged, so that the outcome of the
	 * import itself is not lost.
	 */
	public void setStatus(ESapConnectionState state, String message) {
		try {
			statusIndex.setStatus(sapConnectionId, state, message);
		} catch (StorageException e) {
			LOGGER.error("Could not store status " + state + " of SAP connection " + sapConnectionId, e);
		}
	}
}
