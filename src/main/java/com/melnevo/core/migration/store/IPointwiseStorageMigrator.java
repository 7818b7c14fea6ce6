package com.melnevo.core.migration.store;

import java.util.Set;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Migrates a store entry by entry: each key/value pair of the old version is turned into the pairs of the new version
 * (none to remove the entry). Migrators that are not registered under a store name describe their store with
 * {@link #getStoreName()} and {@link #getType()}.
 * <p>
 * Note: the storage migration framework ({@code org.solmerio.engine.index.migration}) expects its migrators to share
 * its migrator interface; until that exists, this interface stands on its own.
 */
public interface IPointwiseStorageMigrator {

	/** Returns the storage version into which this migrator migrates. */
	EStorageSystemVersion getVersion();

	/** Returns the migrated entries for the entry of the old version. */
	PairList<byte[], byte[]> migrate(byte[] key, byte[] value) throws StorageException;

	/** Returns the name of the migrated store. */
	default String getStoreName() {
		throw new UnsupportedOperationException(getClass().getName() + " is registered under the name of its store");
	}

	/** Returns the names of further stores migrated the same way. */
	default Set<String> getAdditionalStoreNames() {
		return Set.of();
	}

	/** Returns whether the store is global or belongs to projects. */
	default EStorageMigratorType getType() {
		throw new UnsupportedOperationException(getClass().getName() + " is registered with its store type");
	}
}
