/*
 * Lets a message appear in the JSON either as a bare string or as an object: a string becomes a
 * RoslynMessage with only its text set, an object is bound field by field, and any other node type
 * is rejected.
 */
package com.melnevo.index.upload.roslyn.data;

import tools.jackson.core.JsonParser;
import tools.jackson.databind.DeserializationContext;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ValueDeserializer;
import tools.jackson.databind.exc.MismatchedInputException;

public class RoslynMessageDeserializer extends ValueDeserializer<RoslynMessage> {

	@Override
	public RoslynMessage deserialize(JsonParser p, DeserializationContext ctxt) {
		// Reads the whole value as a tree first, so its node type can be checked before choosing
		// how to bind it.
		JsonNode node = p.readValueAsTree();
		if (node.isString()) {
			RoslynMessage message = new RoslynMessage();
			message.setText(node.stringValue());
			return message;
		} else if (node.isObject()) {
			return ctxt.readTreeAsValue(node, RoslynMessage.class);
		} else {
			throw MismatchedInputException.from(p, RoslynMessage.class,
					"Expected string or object for message field, got: " + node.getNodeType());
		}
	}
}
