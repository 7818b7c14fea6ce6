/*
 * Renames the serialized IssueMetricDescriptor class to StoredQueryDescriptor in the issue-queries
 * project store and in the two additional stores, spec-item-queries and test-queries. The rename
 * goes through the entity pool, so only the stored class name changes. The timestamp key is
 * reported as hidden alongside the base class's hidden keys.
 */
package com.melnevo.core.migration.migrators;

import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.migration.store.EStorageMigratorType;
import com.melnevo.core.migration.store.EStorageSystemVersion;
import com.melnevo.core.migration.store.SerializedValueMigratorBase;

import java.io.IOException;
import java.util.Set;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.ThreadSafe;

/**
 * Renames the stored {@code IssueMetricDescriptor} class to {@code StoredQueryDescriptor} in the issue, spec item
 * and test query stores.
 */
@ThreadSafe
public class MigrateVersion96IssueMetricDescriptor extends SerializedValueMigratorBase {

	/** Constructor. */
	public MigrateVersion96IssueMetricDescriptor() {
		super(true);
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V96;
	}

	@Override
	public EStorageMigratorType getType() {
		return EStorageMigratorType.PROJECT;
	}

	@Override
	public String getStoreName() {
		return "issue-queries";
	}

	@Override
	public Set<String> getAdditionalStoreNames() {
		// These stores are handed to the same migrate step as the main store, so all three query
		// stores end up with the same class name.
		return Set.of("spec-item-queries", "test-queries");
	}

	@Override
	protected void migrate(SerializedEntityPool entityPool)
			throws StorageException, IOException, MigrationException {
		entityPool.renameClass("org.solmerio.engine.index.issue.IssueMetricDescriptor",
				"org.solmerio.engine.index.issue.StoredQueryDescriptor");
	}

	@Override
	protected boolean isHiddenKey(byte[] key) {
		return "last-change-timestamp-key".equals(StringUtils.bytesToString(key)) || super.isHiddenKey(key);
	}
}
