/*
 * Filters storage entries one key/value pair at a time, returning null for keys ending in
 * ":dashboard.default" and the unchanged pair otherwise, as the step for storage version 60.
 */
package com.melnevo.core.migration.migrators;

import com.melnevo.core.migration.store.EStorageSystemVersion;
import com.melnevo.core.migration.store.IPointwiseStorageMigrator;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/** Remove user options for default dashboards from storage. */
public class MigrateVersion60UserOptions implements IPointwiseStorageMigrator {

	@Override
	public PairList<byte[], byte[]> migrate(byte[] key, byte[] value) {
		// The key bytes are decoded to text, so only a suffix match selects an entry.
		if (StringUtils.bytesToString(key).endsWith(":dashboard.default")) {
			return null;
		}
		// Other entries come back as one unchanged pair.
		return PairList.from(key, value);
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V60;
	}

}
