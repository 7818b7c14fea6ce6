package com.melnevo.core.migration;

/**
 * Migrates JSON content (of one file format version) into the next version. Either a sequence of
 * {@link IJsonMigration}s ({@link JsonMigrator}), an already known result ({@link JsonMigratorWithKnownResult}) or
 * a migration of the text ({@link CustomJsonMigrator}).
 */
public sealed interface IJsonMigrator permits JsonMigrator, JsonMigratorWithKnownResult, CustomJsonMigrator {

	/** Returns the migrated JSON. */
	String migrate(String json) throws MigrationException;
}
