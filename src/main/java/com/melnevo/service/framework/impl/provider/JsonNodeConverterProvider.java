/*
 * Parses JSON string parameters into Jackson JsonNode trees via JsonUtils. A serialization failure
 * becomes an InvalidValueException with a fixed message, which the converter base reports to the
 * client as a BadRequestException naming the parameter.
 */
package com.melnevo.service.framework.impl.provider;

import jakarta.ws.rs.ext.ParamConverter;
import jakarta.ws.rs.ext.ParamConverterProvider;
import jakarta.ws.rs.ext.Provider;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;

import tools.jackson.databind.JsonNode;

/**
 * Provider to convert JSON string to {@link JsonNode} objects.
 */
@Provider
public class JsonNodeConverterProvider implements ParamConverterProvider {
	@Override
	public <P> ParamConverter<P> getConverter(Class<P> rawType, Type genericType, Annotation[] annotations) {
		// This matches JsonNode or any supertype of it, such as Object.
		if (rawType.isAssignableFrom(JsonNode.class)) {
			return (ParamConverter<P>) new FunctionalConverter<>(annotations, value -> convert(value));
		}

		return null;
	}

	private static JsonNode convert(String json) throws InvalidValueException {
		try {
			// The library's own message is replaced by fixed text but kept as the cause for
			// server-side logs.
			return JsonUtils.deserializeFromJson(json);
		} catch (JsonSerializationException e) {
			throw new InvalidValueException("Unable to parse JSON string", e);
		}
	}
}
