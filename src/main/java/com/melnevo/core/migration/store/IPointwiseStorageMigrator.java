package com.melnevo.core.migration.store;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Migrates a store entry by entry: each key/value pair of the old version is turned into the pairs of the new version
 * (none to remove the entry).
 */
public interface IPointwiseStorageMigrator extends IStorageMigrator {

	/** Returns the migrated entries for the entry of the old version. */
	PairList<byte[], byte[]> migrate(byte[] key, byte[] value) throws StorageException;
}
