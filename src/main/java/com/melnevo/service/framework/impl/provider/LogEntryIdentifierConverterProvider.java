/*
 * Decodes encoded service log IDs into LogEntryIdentifier objects. A null value yields null, and
 * an IllegalArgumentException from decoding becomes an InvalidValueException, which the converter
 * base turns into a BadRequestException naming the parameter.
 */
package com.melnevo.service.framework.impl.provider;

import com.melnevo.core.log.LogEntryIdentifier;

import jakarta.ws.rs.ext.ParamConverter;
import jakarta.ws.rs.ext.ParamConverterProvider;
import jakarta.ws.rs.ext.Provider;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

/**
 * Provider to convert service log IDs to {@link LogEntryIdentifier} objects.
 */
@Provider
public class LogEntryIdentifierConverterProvider implements ParamConverterProvider {

	@Override
	public <T> ParamConverter<T> getConverter(Class<T> rawType, Type type, Annotation[] annotations) {
		if (rawType.isAssignableFrom(LogEntryIdentifier.class)) {
			return (ParamConverter<T>) new FunctionalConverter<>(annotations, value -> convert(value));
		}
		return null;
	}

	private static LogEntryIdentifier convert(String encoded) throws InvalidValueException {
		// Only null is short-circuited here, so an empty string still goes to decodeIdentifier.
		if (encoded == null) {
			return null;
		}
		try {
			// The decoder's message is passed on unchanged into the 400 response text.
			return LogEntryIdentifier.decodeIdentifier(encoded);
		} catch (IllegalArgumentException e) {
			throw new InvalidValueException(e.getMessage(), e);
		}
	}
}
