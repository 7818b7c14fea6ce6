package com.melnevo.index.migration;

import com.melnevo.core.migration.store.EStorageSystemVersion;

import org.solmerio.lib.commons.test.ThreadSafe;

/**
 * No-op migrator of the AI merge-request review store for project databases of
 * version 222. The records stay the exact same.
 */
@ThreadSafe
public class MigrateVersion222NoOpAiReviewStore extends NoOpAiReviewStoreMigratorBase {

	@Override
	public EStorageSystemVersion getVersion() {
		// Marks the store as migrated to version 222 without touching the records.
		return EStorageSystemVersion.STORAGE_SYSTEM_V222;
	}

}
