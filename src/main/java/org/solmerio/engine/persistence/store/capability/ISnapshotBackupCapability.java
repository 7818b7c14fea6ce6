package org.solmerio.engine.persistence.store.capability;

import java.io.IOException;

import org.solmerio.engine.persistence.store.StorageException;

/** Capability of a storage that can write a consistent copy of all its stores, entry by entry. */
public interface ISnapshotBackupCapability {

	/** Writes all stores of all storage systems to the consumer. */
	void createSnapshotBackup(ISnapshotConsumer consumer) throws StorageException, IOException;

	/** Receives the stores of a snapshot. */
	interface ISnapshotConsumer {

		/** Starts the entries of the given store of the given storage system. */
		void startStore(String partitionName, String storeName) throws IOException;

		/** Receives an entry of the current store. */
		void writeKeyValue(byte[] key, byte[] value) throws IOException;

		/** Ends the entries of the current store. */
		void endStore() throws IOException;
	}
}
