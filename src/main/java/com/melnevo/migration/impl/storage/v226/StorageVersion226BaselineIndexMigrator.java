package com.melnevo.migration.impl.storage.v226;

import com.melnevo.core.migration.store.EStorageMigratorType;

import org.solmerio.lib.commons.test.ThreadSafe;

/**
 * This class migrates the serialized {@code BaselineInfo} and {@code FrequencyData} objects of the
 * {@code baselines} store from the {@code org.solmerio.engine.index.baseline} package to the
 * {@code com.melnevo.index.baseline} package.
 */
@ThreadSafe
public class StorageVersion226BaselineIndexMigrator extends V226BaselineClassRenameMigratorBase {

	private static final String STORE_NAME = "baselines";

	public StorageVersion226BaselineIndexMigrator() {
		// Values in the baselines store are read without decompression, unlike the
		// slide-render-data store.
		super(/* compressed */ false);
	}

	@Override
	public String getStoreName() {
		return STORE_NAME;
	}

	@Override
	public EStorageMigratorType getType() {
		// Project scoped, so it runs once per project's baselines store.
		return EStorageMigratorType.PROJECT;
	}
}
