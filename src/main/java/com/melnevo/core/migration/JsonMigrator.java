package com.melnevo.core.migration;

import java.util.List;

import org.solmerio.engine.commons.util.JsonUtils;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.node.ObjectNode;

/** Migrates a JSON object by applying a sequence of {@link IJsonMigration}s to it. */
public final class JsonMigrator implements IJsonMigrator {

	/** A migrator that changes nothing. */
	public static final JsonMigrator NO_OP_MIGRATOR = new JsonMigrator(List.of());

	private final List<IJsonMigration> migrations;

	/** Constructor. */
	public JsonMigrator(IJsonMigration... migrations) {
		this(List.of(migrations));
	}

	/** Constructor. */
	public JsonMigrator(List<? extends IJsonMigration> migrations) {
		this.migrations = List.copyOf(migrations);
	}

	/** Returns the migrations in the order in which they are applied. */
	public List<IJsonMigration> getMigrations() {
		return migrations;
	}

	@Override
	public String migrate(String json) throws MigrationException {
		if (migrations.isEmpty()) {
			return json;
		}
		ObjectNode object = parseObject(json);
		for (IJsonMigration migration : migrations) {
			migration.migrateJson(object);
		}
		try {
			return JsonUtils.getJsonMapper().writeValueAsString(object);
		} catch (JacksonException e) {
			throw new MigrationException("Could not write the migrated JSON: " + e.getMessage(), e);
		}
	}

	/** Parses the JSON object. */
	private static ObjectNode parseObject(String json) throws MigrationException {
		JsonNode node;
		try {
			node = JsonUtils.getJsonMapper().readTree(json);
		} catch (JacksonException e) {
			throw new MigrationException("Could not parse the JSON to migrate: " + e.getMessage(), e);
		}
		if (!(node instanceof ObjectNode object)) {
			throw new MigrationException("The JSON to migrate is no object.");
		}
		return object;
	}
}
