/*
 * Renames two nested point-in-time classes in the serialized portfolio-overview values so that
 * they sit under the new outer type name. migrate calls the inherited renameClass once for each
 * old and new pair, passing the same entity pool to both calls. Unlike the other migrators here,
 * getType reports GLOBAL rather than PROJECT.
 */
package com.melnevo.migration.impl.storage.v234;

import com.melnevo.core.migration.store.EStorageMigratorType;
import com.melnevo.core.migration.store.EStorageSystemVersion;
import com.melnevo.core.migration.store.SerializedValueMigratorBase;

import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.test.ThreadSafe;

/**
 * Renames the serialized nested point-in-time classes in the portfolio index from {@code PortfolioPointInTime} to
 * {@code IPortfolioPointInTime}.
 */
@ThreadSafe
public class StorageVersion234PortfolioPointInTimeMigrator extends SerializedValueMigratorBase {

	/**
	 * Only the outer type differs between the old and new names; the nested simple names after the
	 * $ stay the same.
	 */
	private static final String OLD_TIMESTAMP_CLASS = "com.melnevo.index.portfolio.PortfolioPointInTime"
			+ "$TimestampPointInTime";

	private static final String NEW_TIMESTAMP_CLASS = "com.melnevo.index.portfolio.IPortfolioPointInTime"
			+ "$TimestampPointInTime";

	private static final String OLD_TIMESPAN_CLASS = "com.melnevo.index.portfolio.PortfolioPointInTime"
			+ "$TimespanPointInTime";

	private static final String NEW_TIMESPAN_CLASS = "com.melnevo.index.portfolio.IPortfolioPointInTime"
			+ "$TimespanPointInTime";

	private static final String STORE_NAME = "portfolio-overviews";

	public StorageVersion234PortfolioPointInTimeMigrator() {
		super(true);
	}

	@Override
	protected void migrate(SerializedEntityPool entityPool) {
		renameClass(OLD_TIMESTAMP_CLASS, NEW_TIMESTAMP_CLASS, entityPool);
		renameClass(OLD_TIMESPAN_CLASS, NEW_TIMESPAN_CLASS, entityPool);
	}

	@Override
	public String getStoreName() {
		return STORE_NAME;
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V234;
	}

	@Override
	public EStorageMigratorType getType() {
		return EStorageMigratorType.GLOBAL;
	}
}
