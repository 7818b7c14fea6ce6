package com.melnevo.core.migration.migrators;

import com.melnevo.core.migration.store.EStorageSystemVersion;
import com.melnevo.core.migration.store.IPointwiseStorageMigrator;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Storage version 108 of the quality reports: slides gained a parameter to hide thresholds.
 * <p>
 * The new parameter is the boolean {@code hideTargetThreshold} of the metric bar chart slide parameters, whose value
 * for existing slides is false. Java serialization reads a field that is missing in the stored class description as
 * its default value (false), so the stored entries of "quality-reports-index" need no change and are passed on as they
 * are.
 */
public class MigrateVersion108AddHideThresholdParameter implements IPointwiseStorageMigrator {

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V108;
	}

	@Override
	public PairList<byte[], byte[]> migrate(byte[] key, byte[] value) throws StorageException {
		return PairList.from(key, value);
	}
}
