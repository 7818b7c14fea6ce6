package com.melnevo.migration.impl.analysis_profile.v200;

import com.melnevo.core.migration.IJsonFileMigrator;
import com.melnevo.core.migration.IJsonFileVersion;
import com.melnevo.core.migration.IJsonMigrator;
import com.melnevo.core.migration.JsonMigrator;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.migration.version.EAnalysisProfileVersion;

import org.solmerio.engine.persistence.store.StorageException;
import org.jspecify.annotations.NonNull;

/**
 * Migrates options of external findings from their finding type names to the finding type IDs, using the groups and
 * finding types provided by the external findings provider.
 */
public class AnalysisProfileVersion200Migrator implements IJsonFileMigrator<EAnalysisProfileVersion.Context> {

	@Override
	public IJsonFileVersion<EAnalysisProfileVersion.Context> getHandledVersion() {
		return EAnalysisProfileVersion.ANALYSIS_PROFILE_VERSION_200;
	}

	@Override
	public @NonNull IJsonMigrator getMigrator(String xmlOrJson, EAnalysisProfileVersion.Context context)
			throws MigrationException {
		// The migrations depend on the external findings known to global storage, so they are
		// built for each profile rather than fixed in advance.
		try {
			return new JsonMigrator(V200ExternalFindingTypeIds.getMigrations(context.globalStorageSystem()));
		} catch (StorageException e) {
			// Storage failures are wrapped so callers only have to handle MigrationException.
			throw new MigrationException(e);
		}
	}
}
