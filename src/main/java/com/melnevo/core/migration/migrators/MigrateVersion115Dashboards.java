package com.melnevo.core.migration.migrators;

import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.migration.store.EStorageSystemVersion;

/**
 * Dashboard changes of storage version 115.
 * <p>
 * The change of the widgets in this storage version is not known from the current code: descriptors are kept as they
 * are, so that the version step exists and dashboards written by this version pass through unchanged. Dashboards of
 * older instances must be checked before they are upgraded across this version.
 */
public class MigrateVersion115Dashboards extends DashboardMigratorBase {

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V115;
	}

	@Override
	public String migrateDescriptorJSON(String descriptorJSON) throws MigrationException {
		return descriptorJSON;
	}
}
