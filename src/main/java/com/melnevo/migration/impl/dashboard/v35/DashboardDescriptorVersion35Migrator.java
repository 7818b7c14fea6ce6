/*
 * Migrates a dashboard descriptor JSON to version 35 by running the storage version 207 migrator's
 * descriptor conversion. getHandledVersion identifies the step and getMigrator supplies it, with
 * the context left unused.
 */
package com.melnevo.migration.impl.dashboard.v35;

import com.melnevo.core.migration.IJsonFileMigrator;
import com.melnevo.core.migration.IJsonFileVersion;
import com.melnevo.core.migration.IJsonMigrator;
import com.melnevo.core.migration.JsonMigratorWithKnownResult;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.migration.impl.storage.v207.StorageVersion207Migrator;
import com.melnevo.migration.version.EDashboardDescriptorVersion;

import org.jspecify.annotations.NonNull;

/**
 * JSON migration for dashboard descriptor version 35. We reuse the logic in the storage migrator to perform this
 * migration.
 */
public class DashboardDescriptorVersion35Migrator implements IJsonFileMigrator<Void> {

	@Override
	public IJsonFileVersion<Void> getHandledVersion() {
		return EDashboardDescriptorVersion.DASHBOARD_DESCRIPTOR_VERSION_35;
	}

	@Override
	public @NonNull IJsonMigrator getMigrator(String json, Void context) throws MigrationException {
		// A new storage migrator converts the input right here, so its failures surface from this
		// call and the returned migrator simply carries the converted string.
		return new JsonMigratorWithKnownResult(
				new StorageVersion207Migrator().migrateDescriptorJSON(json)
		);
	}

}
