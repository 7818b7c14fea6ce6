/*
 * Brings portfolio overview configs in the portfolio-overviews store to storage version 230 by
 * adding a visuals list field. Like the version 227 migrator for the same store, it works on the
 * entity pool the base class passes to migrate and declares itself a global migrator.
 */
package com.melnevo.migration.impl.storage.v230;

import com.melnevo.core.migration.store.EStorageMigratorType;
import com.melnevo.core.migration.store.EStorageSystemVersion;
import com.melnevo.core.migration.store.SerializedValueMigratorBase;

import java.io.IOException;
import java.util.List;

import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.utils.SerializationMigrationUtils;
import org.solmerio.lib.commons.serialization.utils.SerializedClassFieldMigrator;
import org.solmerio.lib.commons.test.ThreadSafe;

/**
 * Migrates the {@link EStorageSystemVersion#STORAGE_SYSTEM_V230} format:
 * <ul>
 *     <li>{@value OVERVIEW_CONFIG_CLASS_NAME} adds field {@value VISUALS_FIELD}
 *     - defaults to {@link List#of()} for backwards compatibility.</li>
 * </ul>
 */
@ThreadSafe
public class StorageVersion230PortfolioVisualsMigrator extends SerializedValueMigratorBase {

	private static final String OVERVIEW_CONFIG_CLASS_NAME = "com.melnevo.index.portfolio.PortfolioOverviewConfig";
	private static final String VISUALS_FIELD = "visuals";

	private static final String STORE_NAME = "portfolio-overviews";

	/** Constructor. */
	public StorageVersion230PortfolioVisualsMigrator() {
		super(true);
	}

	@Override
	protected void migrate(SerializedEntityPool entityPool) throws IOException {
		// The default is given as a handle: an empty ArrayList object is first created inside the
		// pool, and the field migrator receives its handle.
		new SerializedClassFieldMigrator(entityPool).addListField(OVERVIEW_CONFIG_CLASS_NAME, VISUALS_FIELD,
				SerializationMigrationUtils.createSerializedArrayListObject(List.of(), entityPool).getHandle());
	}

	@Override
	public String getStoreName() {
		return STORE_NAME;
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V230;
	}

	/** {@inheritDoc} */
	@Override
	public EStorageMigratorType getType() {
		return EStorageMigratorType.GLOBAL;
	}
}
