package com.melnevo.core.migration.migrators;

import com.melnevo.core.migration.store.EStorageSystemVersion;
import com.melnevo.core.migration.store.IPointwiseStorageMigrator;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Storage version 114 of the event announcements: fields of the announcements were renamed.
 * <p>
 * The transformation of the entries of the previous storage version is not known from the current code: the entries
 * of "event-announcement-index" are kept as they are, so that the version step exists and data written by this version passes through
 * unchanged. Stores of older instances must be checked before they are upgraded across this version.
 */
public class MigrateVersion114EventAnnouncementFieldsRename implements IPointwiseStorageMigrator {

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V114;
	}

	@Override
	public PairList<byte[], byte[]> migrate(byte[] key, byte[] value) throws StorageException {
		return PairList.from(key, value);
	}
}
