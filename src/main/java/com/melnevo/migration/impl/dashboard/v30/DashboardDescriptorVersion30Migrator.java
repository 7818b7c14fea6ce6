/*
 * Migrates a dashboard descriptor JSON to version 30 by running the descriptor conversion of the
 * storage version 169 migrator. The framework learns the handled step from getHandledVersion and
 * takes the step from getMigrator, which ignores its context argument.
 */
package com.melnevo.migration.impl.dashboard.v30;

import com.melnevo.core.migration.IJsonFileMigrator;
import com.melnevo.core.migration.IJsonFileVersion;
import com.melnevo.core.migration.IJsonMigrator;
import com.melnevo.core.migration.JsonMigratorWithKnownResult;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.migration.impl.storage.v169.StorageVersion169Migrator;
import com.melnevo.migration.version.EDashboardDescriptorVersion;

import org.jspecify.annotations.NonNull;

/**
 * JSON migration for dashboard descriptor version 30. We reuse the logic in the
 * {@link com.melnevo.migration.impl.storage.v169.StorageVersion169Migrator} to perform this migration.
 */
public class DashboardDescriptorVersion30Migrator implements IJsonFileMigrator<Void> {

	@Override
	public IJsonFileVersion<Void> getHandledVersion() {
		return EDashboardDescriptorVersion.DASHBOARD_DESCRIPTOR_VERSION_30;
	}

	@Override
	public @NonNull IJsonMigrator getMigrator(String json, Void context) throws MigrationException {
		// The conversion runs here on a fresh storage migrator for each call, so its failures
		// surface from getMigrator itself and the returned object only carries the finished JSON.
		return new JsonMigratorWithKnownResult(
				new StorageVersion169Migrator().migrateDescriptorJSON(json)
		);
	}

}
