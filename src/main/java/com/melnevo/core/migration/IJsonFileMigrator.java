package com.melnevo.core.migration;

/**
 * The migration of a JSON file format into one version, as a class of its own.
 *
 * @param <C>
 *            the context of the migration.
 */
public interface IJsonFileMigrator<C> {

	/** Returns the version into which this migrator migrates. */
	IJsonFileVersion<C> getHandledVersion();

	/** Returns the migrator for the given content of the previous version. */
	IJsonMigrator getMigrator(String json, C context) throws MigrationException;
}
