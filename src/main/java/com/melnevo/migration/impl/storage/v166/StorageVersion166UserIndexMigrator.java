/*
 * Rewrites each entry of the users store for version 166 by its key alone, and every value is kept
 * untouched. The old enabled-users count key is replaced by a fixed new raw key, and every other
 * key gets the users$%$ prefix. Each call returns exactly one pair, so no entry is dropped or
 * added.
 */
package com.melnevo.migration.impl.storage.v166;

import com.melnevo.core.migration.store.EStorageMigratorType;
import com.melnevo.core.migration.store.EStorageSystemVersion;
import com.melnevo.core.migration.store.IPointwiseStorageMigrator;

import java.util.Arrays;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.ThreadSafe;

/** Renames the enabled-users count key and prefixes regular keys. */
@ThreadSafe
public class StorageVersion166UserIndexMigrator implements IPointwiseStorageMigrator {

	private static final byte[] OLD_ENABLED_USERS_COUNT_KEY = StringUtils.stringToBytes("###enabled-users###");
	/**
	 * Built from the text enabled-users$%$ followed by the byte encoding of the integer 0; this
	 * one array instance is placed into every pair that carries the count.
	 */
	private static final byte[] NEW_ENABLED_USERS_COUNT_RAW_KEY = ByteArrayUtils.concat(
			StringUtils.stringToBytes("enabled-users$%$"), ByteArrayUtils.intToByteArray(0));
	private static final byte[] NEW_VALUE_PREFIX = StringUtils.stringToBytes("users$%$");

	private static final EStorageSystemVersion VERSION = EStorageSystemVersion.STORAGE_SYSTEM_V166;

	@Override
	public PairList<byte[], byte[]> migrate(byte[] key, byte[] value) throws StorageException {
		byte[] newKey;

		if (Arrays.equals(OLD_ENABLED_USERS_COUNT_KEY, key)) {
			newKey = NEW_ENABLED_USERS_COUNT_RAW_KEY;
		} else {
			// For example, the key abc becomes users$%$abc; the old count key takes the other
			// branch, so it is not also prefixed.
			newKey = ByteArrayUtils.concat(NEW_VALUE_PREFIX, key);
		}

		return PairList.from(newKey, value);
	}

	@Override
	public String getStoreName() {
		return "users";
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return VERSION;
	}

	@Override
	public EStorageMigratorType getType() {
		return EStorageMigratorType.GLOBAL;
	}

}
