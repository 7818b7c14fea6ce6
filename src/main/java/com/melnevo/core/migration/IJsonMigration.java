package com.melnevo.core.migration;

import tools.jackson.databind.node.ObjectNode;

/** One step of a JSON migration: changes the JSON object (e.g. an analysis profile) in place. */
@FunctionalInterface
public interface IJsonMigration {

	/** Migrates the object in place. */
	void migrateJson(ObjectNode json) throws MigrationException;
}
