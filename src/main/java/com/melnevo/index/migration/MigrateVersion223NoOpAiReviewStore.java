package com.melnevo.index.migration;

import com.melnevo.core.migration.store.EStorageSystemVersion;

import org.solmerio.lib.commons.test.ThreadSafe;

/**
 * No-op migrator of the AI merge-request review store for project databases of
 * version 223. The records stay the exact same.
 */
@ThreadSafe
public class MigrateVersion223NoOpAiReviewStore extends NoOpAiReviewStoreMigratorBase {

	@Override
	public EStorageSystemVersion getVersion() {
		// Marks the store as migrated to version 223 without touching the records.
		return EStorageSystemVersion.STORAGE_SYSTEM_V223;
	}

}
