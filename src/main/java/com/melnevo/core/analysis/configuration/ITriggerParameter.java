package com.melnevo.core.analysis.configuration;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.Objects;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.lib.commons.test.NoIndexValueClass;

/**
 * Parameter of an analysis trigger.
 * <p>
 * Implementing classes describe a value that should be used when triggering a trigger. Plain values (strings,
 * booleans, numbers or arbitrary objects) can be wrapped using the {@code of} factory methods.
 * </p>
 * <p>
 * Implementations must be serializable by Jackson, as they are converted to JSON via {@link #toJson()} when stored in
 * a {@link TriggerDescription}.
 * </p>
 */
@NoIndexValueClass(rationale = "Trigger parameters are not stored directly.\n"
		+ "Instead, this will be serialized to JSON and then stored.\n"
		+ "Of course, implementing classes may still be stored in a different index.\n")
public interface ITriggerParameter {

	/**
	 * Converts the parameter to a JSON representation using Jackson.
	 */
	@JsonIgnore
	default JsonNode toJson() {
		return JsonUtils.getObjectMapper().valueToTree(this);
	}

	/**
	 * Null is rejected at once, before a text node is built, so a missing value fails here and not
	 * later when the JSON is read.
	 */
	static ITriggerParameter of(String value) {
		Objects.requireNonNull(value, "value");
		return new JsonNodeTriggerParameter(JsonUtils.getObjectMapper().getNodeFactory().textNode(value));
	}

	static ITriggerParameter of(boolean value) {
		return new JsonNodeTriggerParameter(JsonUtils.getObjectMapper().getNodeFactory().booleanNode(value));
	}

	static ITriggerParameter of(int value) {
		return new JsonNodeTriggerParameter(JsonUtils.getObjectMapper().getNodeFactory().numberNode(value));
	}

	static ITriggerParameter of(long value) {
		return new JsonNodeTriggerParameter(JsonUtils.getObjectMapper().getNodeFactory().numberNode(value));
	}

	static ITriggerParameter of(Object value) {
		Objects.requireNonNull(value, "value");
		// A value that already is a parameter is returned unchanged, so it is serialized through
		// its own toJson and not wrapped a second time.
		if (value instanceof ITriggerParameter) {
			return (ITriggerParameter) value;
		}
		// Any other object becomes a JSON tree through Jackson, so its type must be serializable
		// by Jackson.
		return new JsonNodeTriggerParameter(JsonUtils.getObjectMapper().valueToTree(value));
	}
}
