/*
 * Persists external storage configurations in a global index keyed by their id string, serialized
 * with StorageUtils; the Index annotation lists the two configuration classes it holds as values.
 * Setting a configuration with an existing id overwrites the stored one, and deleting removes by
 * id. Lookup wraps the deserialized value in an Optional.
 */
package com.melnevo.index.external.input.external_storage;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;

/** Stores the configured external storages (backends for external analysis uploads) by their IDs. */
@Index(name = ExternalStorageBackendIndex.INDEX_NAME, options = { EStorageOption.BACKUP, EStorageOption.COMPRESSED },
		valueClasses = { S3ExternalStorageConfiguration.class, FileSystemExternalStorageConfiguration.class })
public class ExternalStorageBackendIndex extends IndexBase implements IGlobalIndex, IExternalStorageProvider {

	/** The name of the index. */
	public static final String INDEX_NAME = "external-storage-backends";

	/** Constructor. */
	public ExternalStorageBackendIndex(IStore store) {
		super(store);
	}

	@Override
	public Optional<IExternalStorageConfiguration> getExternalStorageBackend(String id) throws StorageException {
		// A null from deserialization becomes an empty Optional.
		return Optional.ofNullable(StorageUtils.deserialize(store.getWithString(id)));
	}

	/** Returns all external storages. */
	public List<IExternalStorageConfiguration> getAllExternalStorageBackends() throws StorageException {
		List<byte[]> values = new ArrayList<>();
		// Keys are ignored; the scanned values are collected and deserialized together.
		store.scan(new byte[0], (key, value) -> values.add(value));
		return StorageUtils.deserializeValues(values);
	}

	/** Stores the external storage, replacing a former one with the same ID. */
	public void setExternalStorageBackend(IExternalStorageConfiguration externalStorage) throws StorageException {
		// Keyed only by id(), so a configuration with an existing id replaces the former one.
		store.putWithString(externalStorage.id(), StorageUtils.serialize(externalStorage));
	}

	/** Removes the external storage. */
	public void deleteExternalStorageBackend(IExternalStorageConfiguration externalStorage) throws StorageException {
		// Only the id of the given configuration is used; its other fields are not compared with
		// the stored value.
		store.removeWithString(externalStorage.id());
	}
}
