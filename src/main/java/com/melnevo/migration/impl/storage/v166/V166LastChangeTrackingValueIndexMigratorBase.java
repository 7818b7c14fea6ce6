/*
 * Shares one key rewrite among several stores at version 166, each set up by a nested subclass
 * that passes its store name and migrator type to the constructor. migrate keeps every value and
 * maps only the key: the old last change timestamp key becomes a fixed raw key, and any other key
 * gets the values$%$ prefix. The stored query subclass also reports test-queries and
 * spec-item-queries through getAdditionalStoreNames.
 */
package com.melnevo.migration.impl.storage.v166;

import com.melnevo.core.migration.store.EStorageMigratorType;
import com.melnevo.core.migration.store.EStorageSystemVersion;
import com.melnevo.core.migration.store.IPointwiseStorageMigrator;

import java.util.Arrays;
import java.util.Set;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.ThreadSafe;

/**
 * Adjusts the raw key of the stored last change timestamp and prefixes regular
 * value keys.
 */
@ThreadSafe
public abstract class V166LastChangeTrackingValueIndexMigratorBase implements IPointwiseStorageMigrator {

	private static final byte[] OLD_LAST_CHANGE_TIMESTAMP_KEY = StringUtils
			.stringToBytes("last-change-timestamp-key");
	/**
	 * Text last-change-timestamp$%$ followed by the byte encoding of the integer 0; the same array
	 * instance goes into every pair that carries the timestamp.
	 */
	private static final byte[] NEW_LAST_CHANGE_TIMESTAMP_RAW_KEY = ByteArrayUtils.concat(
			StringUtils.stringToBytes("last-change-timestamp$%$"),
			ByteArrayUtils.intToByteArray(0));

	private static final byte[] NEW_VALUE_PREFIX = StringUtils
			.stringToBytes("values$%$");

	private static final EStorageSystemVersion VERSION = EStorageSystemVersion.STORAGE_SYSTEM_V166;
	private final String storeName;
	private final EStorageMigratorType type;

	/**
	 * Subclasses fix storeName and type here; both are final and are returned unchanged by
	 * getStoreName and getType, so each instance targets a single store name and type.
	 */
	protected V166LastChangeTrackingValueIndexMigratorBase(String storeName, EStorageMigratorType type) {
		this.storeName = storeName;
		this.type = type;
	}

	@Override
	public PairList<byte[], byte[]> migrate(byte[] key, byte[] value) throws StorageException {
		byte[] newKey;

		// Exact byte equality decides the branch, so a key that only begins with the old timestamp
		// key is prefixed like any other key.
		if (Arrays.equals(OLD_LAST_CHANGE_TIMESTAMP_KEY, key)) {
			newKey = NEW_LAST_CHANGE_TIMESTAMP_RAW_KEY;
		} else {
			// Example: the key q1 becomes values$%$q1; one pair is returned per entry, so nothing
			// is dropped.
			newKey = ByteArrayUtils.concat(NEW_VALUE_PREFIX, key);
		}

		return PairList.from(newKey, value);
	}

	@Override
	public String getStoreName() {
		return storeName;
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return VERSION;
	}

	@Override
	public EStorageMigratorType getType() {
		return type;
	}

	/** Migrates the {@code user-recently-viewed-projects} store. */
	@ThreadSafe
	public static class StorageVersion166UserRecentlyViewedProjectsIndexMigrator
			extends V166LastChangeTrackingValueIndexMigratorBase {

		public StorageVersion166UserRecentlyViewedProjectsIndexMigrator() {
			super("user-recently-viewed-projects", EStorageMigratorType.GLOBAL);
		}

	}

	/** Migrates {@code user-dashboard-favorites} store. */
	@ThreadSafe
	public static class StorageVersion166UserDashboardFavoritesIndexMigrator
			extends V166LastChangeTrackingValueIndexMigratorBase {

		public StorageVersion166UserDashboardFavoritesIndexMigrator() {
			super("user-dashboard-favorites", EStorageMigratorType.GLOBAL);
		}
	}

	/** Migrates {@code user-event-announcement-preferences} store. */
	@ThreadSafe
	public static class StorageVersion166UserEventAnnouncementPreferencesIndexMigrator
			extends V166LastChangeTrackingValueIndexMigratorBase {

		public StorageVersion166UserEventAnnouncementPreferencesIndexMigrator() {
			super("user-event-announcement-preferences", EStorageMigratorType.GLOBAL);
		}
	}

	/** Migrates {@code user-recently-interacted-branches} store. */
	@ThreadSafe
	public static class StorageVersion166UserRecentlyInteractedBranchesIndexMigrator
			extends V166LastChangeTrackingValueIndexMigratorBase {

		public StorageVersion166UserRecentlyInteractedBranchesIndexMigrator() {
			super("user-recently-interacted-branches", EStorageMigratorType.PROJECT);
		}

	}

	/** Migrates {@code issue-queries} store. */
	@ThreadSafe
	public static class StorageVersion166StoredQueryIndexMigrator
			extends V166LastChangeTrackingValueIndexMigratorBase {

		public StorageVersion166StoredQueryIndexMigrator() {
			super("issue-queries", EStorageMigratorType.PROJECT);
		}

		/**
		 * Names two stores beyond issue-queries; the mapping in migrate does not depend on which
		 * store an entry came from.
		 */
		@Override
		public Set<String> getAdditionalStoreNames() {
			return Set.of("test-queries", "spec-item-queries");
		}

	}

}
