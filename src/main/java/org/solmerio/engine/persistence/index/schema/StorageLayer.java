package org.solmerio.engine.persistence.index.schema;

import java.io.File;
import java.util.Optional;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.cache.StorageCacheProvider;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

/** Access to the storage: the raw storage systems and the schema-aware global and project storage systems. */
public interface StorageLayer {

	/** Returns the provider of the raw storage systems. */
	IStorageSystemProvider getRawStorageSystemProvider();

	/** Returns the provider of the storage caches. */
	StorageCacheProvider getStorageCacheProvider();

	/** Returns the directory the storage lies in, if it is kept in files. */
	Optional<File> getStorageDirectory();

	/** Opens the global storage system. */
	GlobalStorageSystem openGlobalStorageSystem() throws StorageException;

	/** Opens the storage system of the given project. */
	SchemaAwareStorageSystem openProjectStorageSystem(String projectIdOrAlias) throws StorageException;

	/** Opens the raw storage system of the given name. */
	default IStorageSystem openStorageSystem(String name) throws StorageException {
		return getRawStorageSystemProvider().openStorageSystem(name);
	}

	/** Opens the global index with the history access option. */
	default <T extends IGlobalIndex> T openGlobalIndex(Class<T> indexClass,
			@Nullable HistoryAccessOption historyAccessOption) throws StorageException {
		return openGlobalStorageSystem().openGlobalIndex(indexClass, historyAccessOption);
	}
}
