package org.solmerio.engine.persistence.index.schema;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.cache.StorageCacheBase;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/** Caches the index schema of a storage system. */
public class IndexSchemaCache extends StorageCacheBase {

	/** The cached schema, {@code null} if not loaded. */
	private @Nullable IndexSchema schema;

	/** Returns the schema of the storage system, loading it if needed; an empty schema if it has none. */
	public IndexSchema getSchema(IStorageSystem storageSystem) throws StorageException {
		if (schema == null) {
			schema = IndexSchema.loadIfExists(storageSystem);
			if (schema == null) {
				return new IndexSchema();
			}
		}
		return schema;
	}

	@Override
	public void invalidateThreadSafe() {
		schema = null;
	}
}
