/*
 * Removes every entry of the global "server-options" store whose key, read as a string, starts
 * with the apple-connect auth prefix, and passes all other entries through unchanged. Each
 * key/value pair is migrated on its own, and the returned pairs replace the original entry.
 */
package com.melnevo.migration.impl.storage.v164;

import com.melnevo.core.migration.store.EStorageMigratorType;
import com.melnevo.core.migration.store.EStorageSystemVersion;
import com.melnevo.core.migration.store.IPointwiseStorageMigrator;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.ThreadSafe;

/**
 * Clears options configurations for apple-connect (option key prefix: "server:auth.apple-connect").
 */
@ThreadSafe
public class StorageVersion164Migrator implements IPointwiseStorageMigrator {

	private static final String REMOVED_OPTION_PREFIX = "server:auth.apple-connect";

	@Override
	public String getStoreName() {
		return "server-options";
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V164;
	}

	@Override
	public EStorageMigratorType getType() {
		return EStorageMigratorType.GLOBAL;
	}

	@Override
	public PairList<byte[], byte[]> migrate(byte[] key, byte[] value) throws StorageException {
		String optionKey = StringUtils.bytesToString(key);
		// A key that converts to null is kept. For example, "server:auth.apple-connect.client-id"
		// matches the prefix, while "server:auth.other" does not.
		if(optionKey != null && optionKey.startsWith(REMOVED_OPTION_PREFIX)) {
			// Returning no pairs is how an entry is cleared.
			return new PairList<>();
		} else {
			// The original key and value are returned as the single pair, so the entry stays as it
			// was.
			return PairList.from(key, value);
		}
	}
}
