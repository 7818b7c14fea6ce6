package org.solmerio.engine.persistence.index.schema;

import org.solmerio.engine.persistence.cache.StorageCacheConfiguration;
import org.solmerio.engine.persistence.cache.StorageCacheProvider.StorageSystemCacheProvider;
import org.solmerio.engine.persistence.store.IStorageSystem;

/** The schema-aware storage system holding the global indexes. */
public class GlobalStorageSystem extends SchemaAwareStorageSystem {

	/** Constructor. */
	public GlobalStorageSystem(IStorageSystem storageSystem, StorageSystemCacheProvider storageSystemCacheProvider) {
		super(storageSystem, storageSystemCacheProvider);
	}

	/** Constructor; if indexes are cached, opening an index twice without history gives the same instance. */
	public GlobalStorageSystem(IStorageSystem storageSystem, StorageSystemCacheProvider storageSystemCacheProvider,
			boolean cacheIndexes) {
		super(storageSystem, storageSystemCacheProvider, cacheIndexes);
	}

	/** Constructor; indexes are reused as the configuration says. */
	public GlobalStorageSystem(IStorageSystem storageSystem, StorageSystemCacheProvider storageSystemCacheProvider,
			StorageCacheConfiguration cacheConfiguration) {
		super(storageSystem, storageSystemCacheProvider, cacheConfiguration);
	}
}
