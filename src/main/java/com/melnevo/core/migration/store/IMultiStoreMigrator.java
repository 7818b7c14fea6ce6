package com.melnevo.core.migration.store;

import java.util.Map;
import java.util.Set;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/** Migrates several stores together: the input stores of the old version into the output stores of the new one. */
public interface IMultiStoreMigrator extends IStorageMigrator {

	/** Returns whether the stores are global or belong to projects. */
	@Override
	EStorageMigratorType getType();

	/** Returns the names of the stores that are read. */
	Set<String> getInputStoreNames();

	/** Returns the names of the stores that are written. */
	Set<String> getOutputStoreNames();

	/** Migrates the input stores into the output stores (both by name). */
	void migrate(Map<String, IStore> inputStoresByName, Map<String, IStore> outputStoresByName)
			throws StorageException;
}
