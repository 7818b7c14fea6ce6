package com.melnevo.migration.impl.storage.v226;

import com.melnevo.core.migration.store.EStorageMigratorType;

import org.solmerio.lib.commons.test.ThreadSafe;

/**
 * This class migrates the serialized {@code BaselineInfo} and {@code FrequencyData} objects of the
 * {@code slide-render-data} store from the {@code org.solmerio.engine.index.baseline} package to the
 * {@code com.melnevo.index.baseline} package.
 */
@ThreadSafe
public class StorageVersion226SlideRenderDataMigrator extends V226BaselineClassRenameMigratorBase {


	private static final String STORE_NAME = "slide-render-data";

	public StorageVersion226SlideRenderDataMigrator() {
		// Values in the slide-render-data store are decompressed before migration and compressed
		// again afterwards.
		super(/* compressed */ true);
	}

	@Override
	public String getStoreName() {
		return STORE_NAME;
	}

	@Override
	public EStorageMigratorType getType() {
		// Global scope: the slide-render-data store is migrated once instead of once per project.
		return EStorageMigratorType.GLOBAL;
	}
}
