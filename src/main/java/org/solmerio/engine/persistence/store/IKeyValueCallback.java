package org.solmerio.engine.persistence.store;

/**
 * Callback for scans of an {@link IStore}. It is called once for every scanned entry; for key-only scans the value is
 * {@code null}.
 */
@FunctionalInterface
public interface IKeyValueCallback {

	/** Called for a scanned entry; a failure ends the scan. */
	void callback(byte[] key, byte[] value) throws StorageException;
}
