/*
 * Converts string parameters into InternalProjectId objects by calling its constructor. Empty
 * input becomes null, and an IllegalArgumentException from the constructor becomes an
 * InvalidValueException, which surfaces as a BadRequestException naming the parameter.
 */
package com.melnevo.service.framework.impl.provider;

import jakarta.ws.rs.ext.ParamConverter;
import jakarta.ws.rs.ext.ParamConverterProvider;
import jakarta.ws.rs.ext.Provider;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Provider to convert project IDs to {@link InternalProjectId} objects.
 */
@Provider
public class InternalProjectIdConverterProvider implements ParamConverterProvider {

	@Override
	public <P> ParamConverter<P> getConverter(Class<P> rawType, Type genericType, Annotation[] annotations) {
		// isAssignableFrom alone would also be true for interfaces that InternalProjectId
		// implements. Excluding interfaces leaves interface-typed parameters to other providers,
		// while concrete types such as Object are still matched.
		if (rawType.isAssignableFrom(InternalProjectId.class) && !rawType.isInterface()) {
			return (ParamConverter<P>) new FunctionalConverter<>(annotations, value -> convert(value));
		}

		return null;
	}

	private static InternalProjectId convert(String projectId) throws InvalidValueException {
		// This check keeps an optional, absent parameter from reaching the constructor.
		if (StringUtils.isEmpty(projectId)) {
			return null;
		}

		try {
			return new InternalProjectId(projectId);
		} catch (IllegalArgumentException e) {
			throw new InvalidValueException(e.getMessage(), e);
		}
	}
}
