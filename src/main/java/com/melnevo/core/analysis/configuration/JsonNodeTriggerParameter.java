package com.melnevo.core.analysis.configuration;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * A trigger parameter given as JSON tree.
 *
 * @param value the JSON value
 */
public record JsonNodeTriggerParameter(JsonNode value) implements ITriggerParameter {

	@Override
	public JsonNode toJson() {
		return value.deepCopy();
	}
}
