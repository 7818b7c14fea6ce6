/*
 * Rewrites entries of the pareto-list store one at a time for storage version 166. The entry whose
 * key is the old last change timestamp key is dropped by returning no pairs, and every other entry
 * is returned unchanged as a single pair.
 */
package com.melnevo.migration.impl.storage.v166;

import com.melnevo.core.migration.store.EStorageMigratorType;
import com.melnevo.core.migration.store.EStorageSystemVersion;
import com.melnevo.core.migration.store.IPointwiseStorageMigrator;

import java.util.Arrays;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.ThreadSafe;

/** Drops the old last change timestamp entry from the test-list index. */
@ThreadSafe
public class StorageVersion166TestListIndexMigrator implements IPointwiseStorageMigrator {

	private static final byte[] OLD_LAST_CHANGE_TIMESTAMP_KEY = StringUtils.stringToBytes("last-change-timestamp-key");

	private static final EStorageSystemVersion VERSION = EStorageSystemVersion.STORAGE_SYSTEM_V166;

	@Override
	public PairList<byte[], byte[]> migrate(byte[] key, byte[] value) throws StorageException {
		// Arrays.equals compares byte contents, so only an exact match is dropped; a key that
		// merely starts with these bytes is kept.
		if (Arrays.equals(OLD_LAST_CHANGE_TIMESTAMP_KEY, key)) {
			return PairList.emptyPairList();
		}
		return PairList.from(key, value);
	}

	/**
	 * Together with getVersion and getType, this tells the migration framework which store and
	 * version migrate applies to.
	 */
	@Override
	public String getStoreName() {
		return "pareto-list";
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return VERSION;
	}

	@Override
	public EStorageMigratorType getType() {
		return EStorageMigratorType.PROJECT;
	}

}
