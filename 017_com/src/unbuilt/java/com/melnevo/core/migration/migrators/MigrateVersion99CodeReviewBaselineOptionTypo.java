/*
 * Fixes the serialized field name baslineDate to baselineDate on CodeReviewBaselineOption objects
 * in the project-options store of each project. The class name and both field names are held as
 * constants. A SerializedClassFieldMigrator built on the entity pool performs the single rename,
 * so stored values carry over under the new field name.
 */
package com.melnevo.core.migration.migrators;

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
 * Renames a field in {@code CodeReviewBaselineOption} class whose name had a typo.
 */
@ThreadSafe
public class MigrateVersion99CodeReviewBaselineOptionTypo extends SerializedValueMigratorBase {

	private static final String CLASS_NAME = "com.melnevo.index.reviews.CodeReviewBaselineOption";

	private static final String OLD_FIELD_NAME = "baslineDate";

	private static final String NEW_FIELD_NAME = "baselineDate";

	/** Constructor. */
	public MigrateVersion99CodeReviewBaselineOptionTypo() {
		super(true);
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V99;
	}

	@Override
	public String getStoreName() {
		return "project-options";
	}

	@Override
	public EStorageMigratorType getType() {
		return EStorageMigratorType.PROJECT;
	}

	@Override
	protected void migrate(SerializedEntityPool entityPool) throws StorageException, IOException, MigrationException {
		SerializedClassFieldMigrator fieldMigrator = new SerializedClassFieldMigrator(entityPool);
		// The argument order is class, old name, new name.
		fieldMigrator.renameField(CLASS_NAME, OLD_FIELD_NAME, NEW_FIELD_NAME);
	}
}
