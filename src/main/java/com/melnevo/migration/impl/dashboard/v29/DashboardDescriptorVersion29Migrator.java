/*
 * Migrates dashboard descriptor JSON of version 29 by running the storage version 168 descriptor
 * migration on it; no context is needed, hence Void.
 */
package com.melnevo.migration.impl.dashboard.v29;

import com.melnevo.core.migration.IJsonFileMigrator;
import com.melnevo.core.migration.IJsonFileVersion;
import com.melnevo.core.migration.IJsonMigrator;
import com.melnevo.core.migration.JsonMigratorWithKnownResult;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.migration.impl.storage.v168.StorageVersion168Migrator;
import com.melnevo.migration.version.EDashboardDescriptorVersion;

import org.jspecify.annotations.NonNull;

/**
 * Dashboard descriptor version 29 is migrated by reusing the storage version 168 descriptor
 * migration.
 */
public class DashboardDescriptorVersion29Migrator implements IJsonFileMigrator<Void> {
    @Override
    public IJsonFileVersion<Void> getHandledVersion() {
        return EDashboardDescriptorVersion.DASHBOARD_DESCRIPTOR_VERSION_29;
    }

    @Override
    public @NonNull IJsonMigrator getMigrator(String jsonString, Void unused) throws MigrationException {
        // The descriptor is migrated here, at the moment the migrator is requested, and the
        // finished JSON is wrapped in a JsonMigratorWithKnownResult. A MigrationException from
        // this call therefore leaves getMigrator itself.
        return new JsonMigratorWithKnownResult(new StorageVersion168Migrator().migrateDescriptorJSON(jsonString));
    }

}
