/*
 * Drops the debugging.enabled entry from the global user-options store, one key/value pair at a
 * time. Keys are decoded to strings and matched by suffix. A matching entry yields null instead of
 * a pair, and every other pair is returned as it came in.
 */
package com.melnevo.core.migration.migrators;

import com.melnevo.core.migration.store.EStorageMigratorType;
import com.melnevo.core.migration.store.EStorageSystemVersion;
import com.melnevo.core.migration.store.IPointwiseStorageMigrator;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.ThreadSafe;

/** Migrates the "debugging.enabled" option removed in this version. */
@ThreadSafe
public class MigrateVersion93RemoveDebuggerEnabledOption implements IPointwiseStorageMigrator {

	/**
	 * The key of the option to remove that controls whether debugging features of Melnevo should be enabled.
	 */
	private static final String DEBUGGER_ENABLED_OPTION_KEY = "debugging.enabled";

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V93;
	}

	@Override
	public EStorageMigratorType getType() {
		return EStorageMigratorType.GLOBAL;
	}

	@Override
	public String getStoreName() {
		return "user-options";
	}

	@Override
	public PairList<byte[], byte[]> migrate(byte[] key, byte[] value) throws StorageException {
		String keyAsString = StringUtils.bytesToString(key);
		// Matching uses endsWith, so any key that ends in debugging.enabled, whatever comes before
		// it, is caught.
		if (keyAsString.endsWith(DEBUGGER_ENABLED_OPTION_KEY)) {
			return null;
		}
		return PairList.from(key, value);
	}

}
