package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;

import org.solmerio.lib.commons.assessment.Assessment;

/**
 * Reads an array of metric values from JSON: numbers become {@link Double}s, objects {@link Assessment}s, strings stay
 * strings and nulls stay null.
 */
public class MetricArrayDeserializer extends JsonDeserializer<Object[]> {

	/** {@inheritDoc} */
	@Override
	public Object[] deserialize(JsonParser parser, DeserializationContext context) throws IOException {
		JsonNode array = parser.readValueAsTree();
		Object[] values = new Object[array.size()];
		for (int i = 0; i < values.length; i++) {
			values[i] = toValue(array.get(i), parser);
		}
		return values;
	}

	/** Converts a single metric value. */
	private static Object toValue(JsonNode node, JsonParser parser) throws IOException {
		if (node == null || node.isNull()) {
			return null;
		}
		if (node.isNumber()) {
			return node.doubleValue();
		}
		if (node.isObject()) {
			return parser.getCodec().treeToValue(node, Assessment.class);
		}
		return node.asText();
	}
}
