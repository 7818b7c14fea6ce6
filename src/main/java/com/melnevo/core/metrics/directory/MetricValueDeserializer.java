package com.melnevo.core.metrics.directory;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.assessment.Assessment;

import tools.jackson.core.JsonParser;
import tools.jackson.databind.DeserializationContext;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ValueDeserializer;

/**
 * Reads a single metric value from JSON: numbers become {@link Double}s, objects with a {@code mapping} become
 * {@link Assessment}s, other objects maps (e.g. counter sets in their UI representation), arrays lists, strings stay
 * strings and null stays null.
 */
public class MetricValueDeserializer extends ValueDeserializer<Object> {

	@Override
	public @Nullable Object deserialize(JsonParser parser, DeserializationContext context) {
		JsonNode node = context.readTree(parser);
		return toValue(node, context);
	}

	@Override
	public @Nullable Object getNullValue(DeserializationContext context) {
		return null;
	}

	private static @Nullable Object toValue(@Nullable JsonNode node, DeserializationContext context) {
		if (node == null || node.isNull() || node.isMissingNode()) {
			return null;
		}
		if (node.isNumber()) {
			return node.doubleValue();
		}
		if (node.isBoolean()) {
			return node.booleanValue();
		}
		if (node.isString()) {
			return node.asString();
		}
		if (node.isArray()) {
			List<Object> list = new ArrayList<>();
			for (JsonNode element : node) {
				list.add(toValue(element, context));
			}
			return list;
		}
		if (node.isObject()) {
			if (node.has("mapping")) {
				return context.readTreeAsValue(node, Assessment.class);
			}
			Map<String, Object> map = new LinkedHashMap<>();
			for (Map.Entry<String, JsonNode> property : node.properties()) {
				map.put(property.getKey(), toValue(property.getValue(), context));
			}
			return map;
		}
		return node.asString();
	}
}
