package org.solmerio.engine.persistence.store.capability;

import org.solmerio.engine.persistence.store.StorageException;

/** Capability of a storage that reports information on its state for debugging. */
public interface IStorageInfoCapability {

	/** Returns a human readable description of the state of the storage. */
	String getStorageInfo() throws StorageException;
}
