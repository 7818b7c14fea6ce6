/*
 * Brings the project-notification-rules store to storage version 229 by giving each stored project
 * notification rule a metricSource enum field set to the code metrics constant. The base class
 * supplies the entity pool to migrate, which makes the whole change with a single field migrator
 * call. The getters name the store, the version and the global migrator type.
 */
package com.melnevo.migration.impl.storage.v229;

import com.melnevo.core.analysis.configuration.index.model.EMetricSchemaSource;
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
 * Migrates the {@link EStorageSystemVersion#STORAGE_SYSTEM_V229} format: Sets all existing project rules to use code
 * metrics.
 */
@ThreadSafe
public class StorageVersion229ProjectNotificationRuleMetricSourceMigrator extends SerializedValueMigratorBase {

	/** Constant for the class name. */
	private static final String PROJECT_NOTIFICATION_CLASS = "com.melnevo.index.notifications.project.ProjectNotificationRule";

	/**
	 * Plain string naming the enum type as it appears in serialized data, so moving that Java
	 * class leaves this value unchanged.
	 */
	private static final String E_METRIC_SCHEMA_SOURCE_CLASS = "com.melnevo.core.analysis.configuration.index.model.EMetricSchemaSource";

	/** Constructor */
	public StorageVersion229ProjectNotificationRuleMetricSourceMigrator() {
		super(true);
	}

	@Override
	public String getStoreName() {
		return "project-notification-rules";
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V229;
	}

	@Override
	public EStorageMigratorType getType() {
		return EStorageMigratorType.GLOBAL;
	}

	/** {@inheritDoc} */
	@Override
	protected void migrate(SerializedEntityPool entityPool) throws StorageException, IOException, MigrationException {
		// The default comes from the current enum constant's name rather than a literal, so it is
		// whatever name that constant has when the migration runs.
		new SerializedClassFieldMigrator(entityPool).addEnumField(PROJECT_NOTIFICATION_CLASS, "metricSource",
				E_METRIC_SCHEMA_SOURCE_CLASS, EMetricSchemaSource.CODE_METRICS.name());
	}
}
