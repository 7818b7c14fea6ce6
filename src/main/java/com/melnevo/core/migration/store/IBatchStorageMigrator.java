package com.melnevo.core.migration.store;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.factory.IFactory;

/**
 * Migrates a whole store at once: reads the store of the old version and writes the store of the new version,
 * possibly using temporary stores.
 */
public interface IBatchStorageMigrator extends IStorageMigrator {

	/** Migrates the input store into the (empty) output store. */
	void migrate(IStore input, IStore output, IFactory<IStore, StorageException> tempStoreFactory)
			throws StorageException;
}
