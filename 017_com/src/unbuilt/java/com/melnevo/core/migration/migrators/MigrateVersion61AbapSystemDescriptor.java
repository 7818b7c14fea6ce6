/*
 * For storage version 61, splits the test coverage setting of serialized ABAP system descriptions
 * into separate flags for incremental and full exports. The base class parses each value into an
 * entity pool and calls migrate. Here the existing field is renamed and a second field is added.
 */
package com.melnevo.core.migration.migrators;

import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.migration.store.SerializedValueMigratorBase;

import java.io.IOException;

import com.melnevo.core.migration.store.EStorageSystemVersion;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.utils.SerializedClassFieldMigrator;

/**
 * Migrates ABAP system descriptions fields to support test coverage export of full and incremental exports.
 */
public class MigrateVersion61AbapSystemDescriptor extends SerializedValueMigratorBase {
	private final static String ABAP_SYSTEM_DESCRIPTION_CLASS = "com.melnevo.index.repository.sap.abapsystem.AbapSystemDescription";

	public MigrateVersion61AbapSystemDescriptor() {
		super(true);
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V61;
	}

	@Override
	protected void migrate(SerializedEntityPool entityPool) throws StorageException, IOException, MigrationException {
		SerializedClassFieldMigrator fieldMigrator = new SerializedClassFieldMigrator(entityPool);

		// The old addTestCoverage value is kept as the incremental-export setting, so existing
		// behaviour for incremental exports stays the same.
		fieldMigrator.renameField(ABAP_SYSTEM_DESCRIPTION_CLASS, "addTestCoverage", "addTestCoverageInIncrementalExports");
		// Full exports start without test coverage, whatever the old flag said.
		fieldMigrator.addBooleanField(ABAP_SYSTEM_DESCRIPTION_CLASS, "addTestCoverageInFullExports", false);
	}
}
