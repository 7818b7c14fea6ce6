/*
 * Upgrades a project configuration to version 53 by removing the "SPCOP" report format, delegating
 * entirely to the shared ReportFormatDeletion migrator.
 */
package com.melnevo.migration.impl.project_configuration.v53;

import com.melnevo.core.migration.IJsonFileMigrator;
import com.melnevo.core.migration.IJsonFileVersion;
import com.melnevo.core.migration.IJsonMigrator;
import com.melnevo.migration.impl.project_configuration.shared.ReportFormatDeletion;
import com.melnevo.migration.version.EProjectConfigurationVersion;

import org.jspecify.annotations.NonNull;

/** Migrates project configuration properties to version 53. */
public class ProjectConfigurationVersion53Migrator implements IJsonFileMigrator<Void> {

	/** {@inheritDoc} */
	@Override
	public IJsonFileVersion<Void> getHandledVersion() {
		return EProjectConfigurationVersion.PROJECT_CONFIGURATION_VERSION_53;
	}

	/** {@inheritDoc} */
	@Override
	public @NonNull IJsonMigrator getMigrator(String existingConfig, Void context) {
		// Nothing is parsed here, unlike the eager migrators, and no MigrationException is
		// declared; the returned ReportFormatDeletion does the work.
		return new ReportFormatDeletion("SPCOP");
	}
}
