/*
 * Adds an int field rollbackCommitCountThreshold to serialized RollbackLimitOption objects in the
 * server-options store, giving existing values 0. SerializedClassFieldMigrator does the work in
 * one call; the other methods only tell the framework which store, version and scope apply.
 */
package com.melnevo.migration.impl.storage.v172;

import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.migration.store.EStorageMigratorType;
import com.melnevo.core.migration.store.EStorageSystemVersion;
import com.melnevo.core.migration.store.SerializedValueMigratorBase;

import java.io.IOException;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.utils.SerializedClassFieldMigrator;
import org.solmerio.lib.commons.test.ThreadSafe;

/**
 * Adds the global threshold for the rollback commit count to the rollback limit server option.
 */
@ThreadSafe
public class StorageVersion172Migrator extends SerializedValueMigratorBase {
	private static final String SERIALIZED_CLASS_NAME = "com.melnevo.core.options.RollbackLimitOption";

	private static final String FIELD_NAME = "rollbackCommitCountThreshold";

	/**
	 * Existing options receive 0 for the new threshold.
	 */
	private static final int DEFAULT_VALUE = 0;

	public StorageVersion172Migrator() {
		super(true);
	}

	@Override
	public String getStoreName() {
		return "server-options";
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V172;
	}

	@Override
	public EStorageMigratorType getType() {
		return EStorageMigratorType.GLOBAL;
	}

	@Override
	protected void migrate(SerializedEntityPool entityPool) throws StorageException, IOException, MigrationException {
		SerializedClassFieldMigrator fieldMigrator = new SerializedClassFieldMigrator(entityPool);
		// This single call both declares the field on the named class and supplies DEFAULT_VALUE
		// for it.
		fieldMigrator.addIntField(SERIALIZED_CLASS_NAME, FIELD_NAME, DEFAULT_VALUE);
	}
}
