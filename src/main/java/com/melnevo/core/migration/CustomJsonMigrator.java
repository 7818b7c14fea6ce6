package com.melnevo.core.migration;

/** A migrator that transforms the JSON text in its own way. */
public non-sealed interface CustomJsonMigrator extends IJsonMigrator {
	// marker for migrators with their own implementation of migrate
}
