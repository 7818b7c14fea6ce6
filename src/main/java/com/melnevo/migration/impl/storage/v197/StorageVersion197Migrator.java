/*
 * Drops every entry of the global server-options store whose key ends with "monitoring-reporting"
 * and passes each other key/value pair through unchanged, one pair per migrate call.
 */
package com.melnevo.migration.impl.storage.v197;

import com.melnevo.core.migration.store.EStorageMigratorType;
import com.melnevo.core.migration.store.EStorageSystemVersion;
import com.melnevo.core.migration.store.IPointwiseStorageMigrator;

import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.ThreadSafe;

/**
 * Removes the {@link GlobalMonitoringReportingOption} values.
 *
 */
@ThreadSafe
public class StorageVersion197Migrator implements IPointwiseStorageMigrator {

	@Override
	public PairList<byte[], byte[]> migrate(byte[] key, byte[] value) {
		String keyString = StringUtils.bytesToString(key);
		// Only the suffix is matched, so the key may carry any prefix in front of the option name;
		// returning null removes the pair.
		if (keyString.endsWith("monitoring-reporting")) {
			return null;
		}

		return PairList.from(key, value);
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V197;
	}

	@Override
	public EStorageMigratorType getType() {
		return EStorageMigratorType.GLOBAL;
	}

	@Override
	public String getStoreName() {
		/** see {@link EStore} */
		return "server-options";
	}

}
