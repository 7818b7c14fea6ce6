package com.melnevo.core.migration.migrators;

import com.melnevo.core.migration.store.EStorageSystemVersion;
import com.melnevo.core.migration.store.IPointwiseStorageMigrator;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Storage version 113 of the quality reports: code slides (finding and task details) gained a code font size
 * parameter.
 * <p>
 * The new parameter is the int {@code codeFontSize} of the finding and task detail slide parameters, whose value for
 * existing slides is 0. Java serialization reads a field that is missing in the stored class description as its
 * default value (0), so the stored entries of "quality-reports-index" need no change and are passed on as they are.
 */
public class MigrateVersion113AddCodeFontSizeParameter implements IPointwiseStorageMigrator {

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V113;
	}

	@Override
	public PairList<byte[], byte[]> migrate(byte[] key, byte[] value) throws StorageException {
		return PairList.from(key, value);
	}
}
