/*
 * Rewrites each key of the per-project external-properties store, one entry at a time. A key must
 * start with the partition prefix built from "p" or from "d", and anything else raises a
 * StorageException. After that prefix, the key gets "v$" if it contains the violation separator
 * "#-#", and "f$" otherwise. The partition prefix goes back in front, and the value is passed
 * through unchanged. Exactly one output pair is produced for each input entry.
 */
package com.melnevo.migration.impl.storage.v208;

import com.melnevo.core.migration.store.EStorageMigratorType;
import com.melnevo.core.migration.store.EStorageSystemVersion;
import com.melnevo.core.migration.store.IPointwiseStorageMigrator;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.DelegatingPartitionStore;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.ThreadSafe;

/**
 * Prefixes the keys in the external properties store with a marker telling whether the key belongs to a finding or
 * a violation.
 */
@ThreadSafe
public class StorageVersion208Migrator implements IPointwiseStorageMigrator {

	/** Separator that only occurs in violation ids. */
	private static final String ID_PART_SEPARATOR = "#-#";

	@Override
	public PairList<byte[], byte[]> migrate(byte[] key, byte[] value) throws StorageException {
		// Both prefixes are rebuilt on every call rather than cached.
		byte[] propertiesPrefix = DelegatingPartitionStore
				.buildStoragePathPrefix("p");
		byte[] dueDatePrefix = DelegatingPartitionStore
				.buildStoragePathPrefix("d");

		// The properties prefix is tested before the due-date prefix, and a key matching neither
		// fails the whole migration.
		if (ByteArrayUtils.isPrefix(propertiesPrefix, key)) {
			return migratePartitionKeyValue(key, value, propertiesPrefix);
		} else if (ByteArrayUtils.isPrefix(dueDatePrefix, key)) {
			return migratePartitionKeyValue(key, value, dueDatePrefix);
		} else {
			throw new StorageException("Expected partition prefix in key, but got " + StringUtils.bytesToString(key));
		}
	}

	private static PairList<byte[], byte[]> migratePartitionKeyValue(byte[] key, byte[] value,
			byte[] partitionPrefix) {
		// For example, prefix("p") followed by "abc#-#12" becomes prefix("p") followed by
		// "v$abc#-#12", and prefix("p") followed by "abc" becomes prefix("p") followed by "f$abc".
		byte[] keyWithoutPartitionPrefix = ByteArrayUtils.removePrefix(partitionPrefix, key);
		// The remaining key bytes go through a string conversion and back, so the separator test
		// and the marker are applied to the decoded text.
		String keyWithoutPartitionPrefixString = StringUtils.bytesToString(keyWithoutPartitionPrefix);

		String migratedKeyString;
		if (keyWithoutPartitionPrefixString.contains(ID_PART_SEPARATOR)) {
			migratedKeyString = makeViolationKey(keyWithoutPartitionPrefixString);
		} else {
			migratedKeyString = makeFindingKey(keyWithoutPartitionPrefixString);
		}

		// The migrated key keeps its original partition prefix, so the entry stays in the same
		// partition.
		return PairList.from(
				ByteArrayUtils.concat(new byte[][] { partitionPrefix, StringUtils.stringToBytes(migratedKeyString) }),
				value
		);
	}

	private static String makeViolationKey(String violationId) {
		return "v$" + violationId;
	}

	private static String makeFindingKey(String findingId) {
		return "f$" + findingId;
	}

	@Override
	public String getStoreName() {
		return "external-properties";
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V208;
	}

	@Override
	public EStorageMigratorType getType() {
		// A project type fits here because external properties are stored per project, and this
		// migrator rewrites each entry on its own.
		return EStorageMigratorType.PROJECT;
	}
}
