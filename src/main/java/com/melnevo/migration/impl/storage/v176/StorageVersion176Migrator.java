/*
 * Drops one option from the server-options store. migrate is called per key/value pair and returns
 * an empty list for the key equal to OPTION_KEY, so that entry is not carried over; every other
 * pair is returned unchanged.
 */
package com.melnevo.migration.impl.storage.v176;

import com.melnevo.core.migration.store.EStorageMigratorType;
import com.melnevo.core.migration.store.EStorageSystemVersion;
import com.melnevo.core.migration.store.IPointwiseStorageMigrator;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.ThreadSafe;

/**
 * Removes the `server:enforce-global-default-storage` option from the
 * `server-options` store.
 */
@ThreadSafe
public class StorageVersion176Migrator implements IPointwiseStorageMigrator {

	private static final String OPTION_KEY = "server:enforce-global-default-storage";

	@Override
	public String getStoreName() {
		return "server-options";
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V176;
	}

	@Override
	public EStorageMigratorType getType() {
		return EStorageMigratorType.GLOBAL;
	}

	@Override
	public PairList<byte[], byte[]> migrate(byte[] key, byte[] value)
			throws StorageException {
		String optionKey = StringUtils.bytesToString(key);
		// The null check keeps a key whose conversion yields null on the pass-through path, and
		// only an exact match is dropped, not keys that merely share a prefix.
		if (optionKey != null && optionKey.equals(OPTION_KEY)) {
			return PairList.emptyPairList();
		}

		return PairList.from(key, value);
	}
}
