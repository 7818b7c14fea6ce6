/*
 * Migrates the "portfolio-manual-assessments" project store to storage version 203 by writing
 * nothing to the output. Because migrate ignores its input entirely, no manual assessment from the
 * old store carries over into the migrated store.
 */
package com.melnevo.migration.impl.storage.v203;

import com.melnevo.core.migration.store.EStorageMigratorType;
import com.melnevo.core.migration.store.EStorageSystemVersion;
import com.melnevo.core.migration.store.IBatchStorageMigrator;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.factory.IFactory;
import org.solmerio.lib.commons.test.ThreadSafe;

/**
 * Clears all {@link com.melnevo.service.portfolio.ManualPortfolioEntryAssessment}s.
 */
@ThreadSafe
public class StorageVersion203ClearManualAssessmentsMigrator implements IBatchStorageMigrator {

	/**
	 * All three parameters are unused; no entries are read, copied or created here.
	 */
	@Override
	public void migrate(IStore input, IStore output, IFactory<IStore, StorageException> tempStoreFactory)
			throws StorageException {
		// noop will clear the store
	}

	@Override
	public String getStoreName() {
		return "portfolio-manual-assessments";
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V203;
	}

	@Override
	public EStorageMigratorType getType() {
		return EStorageMigratorType.PROJECT;
	}
}
