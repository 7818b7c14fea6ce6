package com.melnevo.index.external.input.external_storage;

import java.util.Optional;

import org.solmerio.engine.persistence.store.StorageException;

/** Provides the configured external storages by their IDs. */
public interface IExternalStorageProvider {

	/** Returns the external storage with the given ID, if it exists. */
	Optional<IExternalStorageConfiguration> getExternalStorageBackend(String id) throws StorageException;
}
