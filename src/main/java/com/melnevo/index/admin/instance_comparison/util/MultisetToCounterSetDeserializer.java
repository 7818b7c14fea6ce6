/*
 * Reads a CounterSet from JSON given either as a plain array, where each element adds one to its
 * count, or in CounterSet's own form, choosing by the current token. createContextual takes the
 * element type from the annotated property's generic type and returns a new deserializer that
 * holds it for both reading paths.
 */
package com.melnevo.index.admin.instance_comparison.util;

import java.util.List;

import org.solmerio.lib.commons.collections.CounterSet;

import tools.jackson.core.JsonParser;
import tools.jackson.core.JsonToken;
import tools.jackson.databind.BeanProperty;
import tools.jackson.databind.DeserializationContext;
import tools.jackson.databind.JavaType;
import tools.jackson.databind.ValueDeserializer;

/**
 * Deserializes a {@link CounterSet} either from a JSON array (multiset representation, each element counted once per
 * occurrence) or from the regular {@link CounterSet} representation.
 */
public class MultisetToCounterSetDeserializer extends ValueDeserializer<CounterSet<?>> {

	/**
	 * Element type of the set; it is null after the no-argument constructor until createContextual
	 * supplies one.
	 */
	private final JavaType valueType;

	public MultisetToCounterSetDeserializer() {
		this(null);
	}

	public MultisetToCounterSetDeserializer(JavaType valueType) {
		this.valueType = valueType;
	}

	@Override
	public CounterSet<?> deserialize(JsonParser parser, DeserializationContext context) {
		// At the root the parser may not be positioned on a token yet, so it is advanced once
		// before the token is inspected.
		if (parser.currentToken() == null) {
			parser.nextToken();
		}

		if (parser.currentToken() == JsonToken.START_ARRAY) {
			return deserializeMultisetRepresentation(parser, context);
		} else {
			return deserializeCounterSetRepresentation(parser, context);
		}
	}

	private CounterSet<?> deserializeMultisetRepresentation(JsonParser parser, DeserializationContext context) {
		JavaType listType = context.getTypeFactory().constructCollectionType(List.class, valueType);
		List<?> deserialized = (List<?>) context.readValue(parser, listType);
		CounterSet<Object> result = new CounterSet<>();
		// Duplicates are counted, so the array ["a","b","a"] gives a count of 2 for "a" and 1 for
		// "b".
		deserialized.forEach(result::inc);
		return result;
	}

	private CounterSet<?> deserializeCounterSetRepresentation(JsonParser parser, DeserializationContext context) {
		JavaType type = context.getTypeFactory().constructParametricType(CounterSet.class, valueType);
		return context.readValue(parser, type);
	}

	@Override
	public ValueDeserializer<?> createContextual(DeserializationContext ctxt, BeanProperty property) {
		// First type parameter of the property's declared type, for example String for a
		// CounterSet<String> property.
		JavaType valueType = property.getType().containedType(0);
		return new MultisetToCounterSetDeserializer(valueType);
	}

}
