/*
 * Converts merge request ID strings into MergeRequestIdentifier objects by handing
 * MergeRequestIdentifier.fromString directly to a FunctionalConverter.
 */
package com.melnevo.service.framework.impl.provider;

import com.melnevo.index.merge_request.MergeRequestIdentifier;

import jakarta.ws.rs.ext.ParamConverter;
import jakarta.ws.rs.ext.ParamConverterProvider;
import jakarta.ws.rs.ext.Provider;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

/**
 * Provider to convert merge request IDs to {@link MergeRequestIdentifier} objects.
 */
@Provider
public class MergeRequestIdentifierConverterProvider implements ParamConverterProvider {
	@Override
	public <P> ParamConverter<P> getConverter(Class<P> rawType, Type genericType, Annotation[] annotations) {
		if (rawType.isAssignableFrom(MergeRequestIdentifier.class)) {
			// There is no exception translation here, unlike the other providers.
			// GenericConverterBase turns only an InvalidValueException from fromString into a
			// BadRequestException, and any other exception propagates unchanged.
			return (ParamConverter<P>) new FunctionalConverter<>(annotations,
					value -> MergeRequestIdentifier.fromString(value));
		}

		return null;
	}
}
