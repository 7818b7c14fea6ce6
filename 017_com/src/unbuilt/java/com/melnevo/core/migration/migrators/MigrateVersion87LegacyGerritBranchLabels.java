/*
 * Pointwise migrator for storage version 87 that acts only on the entry whose key equals the bytes
 * of "branch-names". It LZ4-decompresses and deserializes that value as a map from commit name to
 * branch name, and drops every entry whose branch name starts with "gerrit-change-". It then
 * stores the map serialized and compressed again under the same key. Every other entry passes
 * through unchanged.
 */
package com.melnevo.core.migration.migrators;

import java.util.Arrays;
import java.util.HashMap;

import com.melnevo.core.migration.store.EStorageSystemVersion;
import com.melnevo.core.migration.store.IPointwiseStorageMigrator;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.LZ4Utils;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Removes invalid legacy gerrit branch names in the branch mapping in every
 * repository info
 */
public class MigrateVersion87LegacyGerritBranchLabels implements IPointwiseStorageMigrator {

	private static final byte[] BRANCH_NAMES_KEY = StringUtils.stringToBytes("branch-names");
	public static final String LEGACY_GERRIT_BRANCH_PREFIX = "gerrit-change-";

	@Override
	public PairList<byte[], byte[]> migrate(byte[] key, byte[] value) throws StorageException {
		if (!Arrays.equals(key, BRANCH_NAMES_KEY)) {
			return PairList.from(key, value);
		}

		// The map is rebuilt and written back even when no entry matched, so the branch-names
		// value is re-serialized and re-compressed even if nothing was removed.
		HashMap<String, String> branchNamesByCommitName = (HashMap<String, String>) StorageUtils
				.deserialize(LZ4Utils.decompress(value));

		branchNamesByCommitName.entrySet()
				.removeIf(entry -> entry.getValue().startsWith(LEGACY_GERRIT_BRANCH_PREFIX));

		return PairList.from(key, LZ4Utils.compress(StorageUtils.serialize(branchNamesByCommitName)));
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V87;
	}
}
