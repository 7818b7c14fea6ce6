/*
 * Removes entries from the project finding-identification store by looking only at the first byte
 * of each key. If the key starts with either of the two prefix bytes, null is returned instead of
 * a pair, and all other pairs are passed through unchanged.
 */
package com.melnevo.core.migration.migrators;

import com.melnevo.core.migration.store.EStorageMigratorType;
import com.melnevo.core.migration.store.EStorageSystemVersion;
import com.melnevo.core.migration.store.IPointwiseStorageMigrator;

import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.test.ThreadSafe;

/** Removes all finding identification entries whose keys start with one of the removed prefixes. */
@ThreadSafe
public class MigrateVersion98RemoveFindingIdCriteria implements IPointwiseStorageMigrator {

	private static final byte REMOVED_KEY_PREFIX1 = 'g';

	private static final byte REMOVED_KEY_PREFIX2 = 'y';

	@Override
	public PairList<byte[], byte[]> migrate(byte[] key, byte[] value) {
		// The length check keeps an empty key from being indexed, so empty keys are always kept.
		if (key.length > 0 && (key[0] == REMOVED_KEY_PREFIX1 || key[0] == REMOVED_KEY_PREFIX2)) {
			return null;
		}
		return PairList.from(key, value);
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V98;
	}

	@Override
	public EStorageMigratorType getType() {
		return EStorageMigratorType.PROJECT;
	}

	@Override
	public String getStoreName() {
		return "finding-identification";
	}
}
