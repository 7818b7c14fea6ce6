package com.melnevo.core.migration;

import org.solmerio.engine.commons.util.JsonUtils;

import tools.jackson.databind.JsonNode;

/** A migrator whose result was already computed when it was created; the input is ignored. */
public final class JsonMigratorWithKnownResult implements IJsonMigrator {

	private final String result;

	/** Constructor. */
	public JsonMigratorWithKnownResult(String result) {
		this.result = result;
	}

	/** Constructor for a result given as JSON tree. */
	public JsonMigratorWithKnownResult(JsonNode result) {
		this(JsonUtils.serializeToJSON(result));
	}

	@Override
	public String migrate(String json) {
		return result;
	}
}
