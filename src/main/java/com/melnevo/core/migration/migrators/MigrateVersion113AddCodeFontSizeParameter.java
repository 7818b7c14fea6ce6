package com.melnevo.core.migration.migrators;

import com.melnevo.core.migration.store.EStorageSystemVersion;
import com.melnevo.core.migration.store.IPointwiseStorageMigrator;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Storage version 113 of the quality reports: code slides (finding and task details) gained a code font size parameter.
 * <p>
 * The transformation of the entries of the previous storage version is not known from the current code: the entries
 * of "quality-reports-index" are kept as they are, so that the version step exists and data written by this version passes through
 * unchanged. Stores of older instances must be checked before they are upgraded across this version.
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
