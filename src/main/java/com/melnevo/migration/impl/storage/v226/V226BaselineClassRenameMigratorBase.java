/*
 * Moves two serialized classes to a new package inside a store's values for storage version V226.
 * Each subclass chooses only the store name, the migrator type and the compression flag. Version
 * and migrate are final, so every subclass applies the same two renames in the same way.
 */
package com.melnevo.migration.impl.storage.v226;

import com.melnevo.core.migration.store.EStorageSystemVersion;
import com.melnevo.core.migration.store.SerializedValueMigratorBase;

import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.test.ThreadSafe;

/**
 * Base class for {@link SerializedValueMigratorBase migrators} that move
 * {@code BaselineInfo} and {@code FrequencyData} from the {@code org.solmerio.engine.index.baseline} package
 * to the {@code com.melnevo.index.baseline} package.
 */
@ThreadSafe
public abstract class V226BaselineClassRenameMigratorBase extends SerializedValueMigratorBase {

	private static final String OLD_BASELINE_INFO_CLASS = "org.solmerio.engine.index.baseline.BaselineInfo";
	private static final String NEW_BASELINE_INFO_CLASS = "com.melnevo.index.baseline.BaselineInfo";
	private static final String OLD_FREQUENCY_DATA_CLASS = "org.solmerio.engine.index.baseline.FrequencyData";
	private static final String NEW_FREQUENCY_DATA_CLASS = "com.melnevo.index.baseline.FrequencyData";

	/**
	 * The flag goes straight to the base class; the baselines subclass passes false and the
	 * slide-render-data subclass passes true.
	 */
	protected V226BaselineClassRenameMigratorBase(boolean compressed) {
		super(compressed);
	}

	@Override
	public final EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V226;
	}

	@Override
	protected final void migrate(SerializedEntityPool entityPool) {
		renameClass(OLD_BASELINE_INFO_CLASS, NEW_BASELINE_INFO_CLASS, entityPool);
		renameClass(OLD_FREQUENCY_DATA_CLASS, NEW_FREQUENCY_DATA_CLASS, entityPool);
	}
}
