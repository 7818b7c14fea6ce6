package com.melnevo.core.migration.migrators;

import com.melnevo.core.utils.TimestampedInteraction;

import java.util.LinkedList;

import com.melnevo.core.migration.store.EStorageSystemVersion;
import com.melnevo.core.migration.store.IPointwiseStorageMigrator;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Converts stored lists of recently opened identifiers of a user into lists of {@link TimestampedInteraction}s,
 * stamped with the time of the migration.
 */
public class MigrateVersion109UserRecentActivityIndices implements IPointwiseStorageMigrator {

	/** Key whose value is left unchanged by this migration. */
	private static final String IGNORED_KEY = "last-change-timestamp-key";

	@Override
	public PairList<byte[], byte[]> migrate(byte[] key, byte[] value) throws StorageException {
		// The timestamp entry holds no identifier list, so it is passed through unchanged.
		if (IGNORED_KEY.equals(StringUtils.bytesToString(key))) {
			return PairList.from(key, value);
		}

		// Every other value is expected to be a serialized LinkedList of String identifiers.
		@SuppressWarnings("unchecked")
		LinkedList<String> identifiers = (LinkedList<String>) StorageUtils.deserialize(value);
		LinkedList<TimestampedInteraction> newItems = new LinkedList<>();
		// All items get the migration time rather than their real access time, since the old
		// format stored none; list order is kept.
		identifiers.forEach(branch -> newItems
				.add(new TimestampedInteraction(Long.valueOf(System.currentTimeMillis()), branch)));
		return PairList.from(key, StorageUtils.serialize(newItems));
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V109;
	}
}
