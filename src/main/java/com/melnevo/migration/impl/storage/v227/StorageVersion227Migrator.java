/*
 * Brings serialized values in the portfolio-overviews store up to storage version 227 by adding
 * two fields to stored classes: a string field on the overview config and an enum field on project
 * columns. The base class passes an entity pool to migrate, and both additions go through one
 * field migrator built on that pool. The getters tell the framework which store, version and
 * migrator type this applies to.
 */
package com.melnevo.migration.impl.storage.v227;

import com.melnevo.core.migration.store.EStorageMigratorType;
import com.melnevo.core.migration.store.EStorageSystemVersion;
import com.melnevo.core.migration.store.SerializedValueMigratorBase;

import java.io.IOException;

import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.utils.SerializedClassFieldMigrator;
import org.solmerio.lib.commons.test.ThreadSafe;

/**
 * Migrates the {@link EStorageSystemVersion#STORAGE_SYSTEM_V227} format:
 * <ul>
 *     <li>{@value OVERVIEW_CONFIG_CLASS_NAME} adds field {@value QUERY_FIELD}
 *     - defaults to {@code ""} for backwards compatibility.</li>
 *     <li>{@value PROJECT_COLUMN_CLASS_NAME} adds field {@value SHOWN_VALUE_FIELD}
 *     - defaults to {@value PROJECT_NAME_LITERAL} for backwards compatibility.</li>
 * </ul>
 */
@ThreadSafe
public class StorageVersion227Migrator extends SerializedValueMigratorBase {

	private static final String OVERVIEW_CONFIG_CLASS_NAME = "com.melnevo.index.portfolio.PortfolioOverviewConfig";
	private static final String QUERY_FIELD = "query";

	private static final String PROJECT_COLUMN_CLASS_NAME = "com.melnevo.index.portfolio.metadata.ProjectColumn";
	private static final String SHOWN_VALUE_FIELD = "shownValue";
	/**
	 * This is the fully qualified enum type recorded for the new field. It and the class names
	 * above are plain strings, so renaming or moving the Java types does not update them.
	 */
	private static final String PROJECT_COLUMN_VALUE_ENUM_NAME = "com.melnevo.index.portfolio.metadata.EProjectColumnValue";
	private static final String PROJECT_NAME_LITERAL = "NAME";

	/**
	 * This is the same store and overview config class as the version 230 visuals migrator, which
	 * adds a further field to the same objects.
	 */
	private static final String STORE_NAME = "portfolio-overviews";

	/** Constructor. */
	public StorageVersion227Migrator() {
		super(true);
	}

	@Override
	protected void migrate(SerializedEntityPool entityPool) throws IOException {
		SerializedClassFieldMigrator fieldMigrator = new SerializedClassFieldMigrator(entityPool);
		fieldMigrator.addStringField(OVERVIEW_CONFIG_CLASS_NAME, QUERY_FIELD, "");
		fieldMigrator.addEnumField(
				PROJECT_COLUMN_CLASS_NAME, SHOWN_VALUE_FIELD, PROJECT_COLUMN_VALUE_ENUM_NAME, PROJECT_NAME_LITERAL
		);
	}

	@Override
	public String getStoreName() {
		return STORE_NAME;
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V227;
	}

	/** {@inheritDoc} */
	@Override
	public EStorageMigratorType getType() {
		return EStorageMigratorType.GLOBAL;
	}
}
