/*
 * Rewrites the keys of each project's ai-merge-request-review store for version V223 by dropping
 * the middle one of three separator-joined parts, while values are carried over unchanged. Every
 * input key yields exactly one key-value pair, and keys without at least two separators pass
 * through as they are.
 */
package com.melnevo.migration.impl.storage.v223;

import com.melnevo.core.migration.store.EStorageMigratorType;
import com.melnevo.core.migration.store.EStorageSystemVersion;
import com.melnevo.core.migration.store.IPointwiseStorageMigrator;

import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.ThreadSafe;

/**
 * This class migrates the keys of the {@value #STORE_NAME} store: the segment between the merge request id and the
 * timestamp is removed from each key.
 */
@ThreadSafe
public class StorageVersion223Migrator implements IPointwiseStorageMigrator {

	private static final String KEY_SEPARATOR = "#-#";
	private static final String STORE_NAME = "ai-merge-request-review";

	@Override
	public PairList<byte[], byte[]> migrate(byte[] key, byte[] value) {
		String oldKey = StringUtils.bytesToString(key);
		int timestampSeparatorIndex = oldKey.lastIndexOf(KEY_SEPARATOR);
		if (timestampSeparatorIndex < 0) {
			return PairList.from(key, value);
		}


		// The search starts one before the last separator so it cannot find that same one again;
		// for key "mr1#-#alice#-#1700" the indexes are 11 and then 3. If the last separator sits
		// at index 0, the search starts at -1 and returns -1, so the key is kept.
		int usernameSeparatorIndex = oldKey.lastIndexOf(KEY_SEPARATOR, timestampSeparatorIndex - 1);
		if (usernameSeparatorIndex < 0) {
			return PairList.from(key, value);
		}

		// Everything before the second-last separator counts as the id, so an id that itself
		// contains the separator stays whole; the example gives "mr1", then "1700", and the new
		// key "mr1#-#1700".
		String mergeRequestId = oldKey.substring(0, usernameSeparatorIndex);
		String timestamp = oldKey.substring(timestampSeparatorIndex + KEY_SEPARATOR.length());

		String newKey = mergeRequestId + KEY_SEPARATOR + timestamp;
		return PairList.from(StringUtils.stringToBytes(newKey), value);
	}

	@Override
	public String getStoreName() {
		return STORE_NAME;
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V223;
	}

	@Override
	public EStorageMigratorType getType() {
		return EStorageMigratorType.PROJECT;
	}

}
