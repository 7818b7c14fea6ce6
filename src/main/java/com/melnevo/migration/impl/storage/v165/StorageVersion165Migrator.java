/*
 * Moves the stored profiler configurations to the class's new package by renaming the serialized
 * class from the service.admin package to the index.admin package. This rename is the only change
 * the migrator makes to each entity pool. It runs once for the global "profiler-configurations"
 * store at storage version V165.
 */
package com.melnevo.migration.impl.storage.v165;

import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.migration.store.EStorageMigratorType;
import com.melnevo.core.migration.store.EStorageSystemVersion;
import com.melnevo.core.migration.store.SerializedValueMigratorBase;

import java.io.IOException;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.test.ThreadSafe;

/** Migrator for version {@link EStorageSystemVersion#STORAGE_SYSTEM_V165} */
@ThreadSafe
public class StorageVersion165Migrator extends SerializedValueMigratorBase {

	/** Constructor. */
	public StorageVersion165Migrator() {
		super(true);
	}

	/** {@inheritDoc} */
	@Override
	protected void migrate(SerializedEntityPool entityPool) throws StorageException, IOException, MigrationException {
		// Both names are fully qualified and must match the stored class name exactly. Only the
		// class name changes, and field data stays as it is.
		entityPool.renameClass("com.melnevo.service.admin.profiler.ProfilerConfiguration",
				"com.melnevo.index.admin.profiler.ProfilerConfiguration");
	}

	/** {@inheritDoc} */
	@Override
	public String getStoreName() {
		// This name selects which store's values are passed to migrate.
		return "profiler-configurations";
	}

	/** {@inheritDoc} */
	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V165;
	}

	@Override
	public EStorageMigratorType getType() {
		return EStorageMigratorType.GLOBAL;
	}
}
