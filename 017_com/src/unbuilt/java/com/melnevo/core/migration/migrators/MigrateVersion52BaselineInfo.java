/*
 * Renames a serialized class inside each stored value while keeping the key, for storage version
 * 52. migrate parses the value bytes into an entity pool and looks up the class by its old name.
 * If the class is found, it renames it and serializes the root entities back to bytes. Values that
 * never mention the class come back unchanged under the same key.
 */
package com.melnevo.core.migration.migrators;

import java.io.IOException;

import com.melnevo.core.migration.store.EStorageSystemVersion;
import com.melnevo.core.migration.store.IPointwiseStorageMigrator;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.serialization.SerializedEntityParser;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.SerializedEntitySerializer;
import org.solmerio.lib.commons.serialization.classes.SerializedClass;

/** Renames com.melnevo.index.baseline.BaselineInfo -> org.solmerio.engine.index.baseline.BaselineInfo */
public class MigrateVersion52BaselineInfo implements IPointwiseStorageMigrator {

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V52;
	}

	@Override
	public PairList<byte[], byte[]> migrate(byte[] key, byte[] value) throws StorageException {
		try {
			SerializedEntityPool entityPool = SerializedEntityParser.parse(value);
			SerializedClass clazz = entityPool.findClass("com.melnevo.index.baseline.BaselineInfo");

			if (clazz == null) {
				// no need to change the data
				return PairList.from(key, value);
			}

			// Renaming the class entry once in the pool updates the name that the whole value is
			// later written with.
			clazz.setName("org.solmerio.engine.index.baseline.BaselineInfo");
			return PairList.from(key, SerializedEntitySerializer.serializeToBytes(entityPool.getRootEntities()));
		} catch (IOException e) {
			// Parse and serialize failures are wrapped, so callers only see StorageException from
			// this migrator.
			throw new StorageException(e);
		}
	}
}
