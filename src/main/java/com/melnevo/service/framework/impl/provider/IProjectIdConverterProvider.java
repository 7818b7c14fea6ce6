/*
 * Converts project ID strings into IProjectId objects, letting ProjectIdBase.convert choose the
 * concrete representation. An IllegalArgumentException from that call is rethrown as
 * InvalidValueException, so the client receives a 400 response that names the parameter.
 */
package com.melnevo.service.framework.impl.provider;

import jakarta.ws.rs.ext.ParamConverter;
import jakarta.ws.rs.ext.ParamConverterProvider;
import jakarta.ws.rs.ext.Provider;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.index.shared.ProjectIdBase;

/**
 * Provider to convert project IDs to {@link IProjectId} objects.
 */
@Provider
public class IProjectIdConverterProvider implements ParamConverterProvider {

	@Override
	public <P> ParamConverter<P> getConverter(Class<P> rawType, Type genericType, Annotation[] annotations) {
		// This matches parameters typed as IProjectId or a supertype of it. A parameter declared
		// as a concrete class is not matched here.
		if (rawType.isAssignableFrom(IProjectId.class)) {
			return (ParamConverter<P>) new FunctionalConverter<>(annotations, value -> convert(value));
		}

		return null;
	}

	private static IProjectId convert(String projectId) throws InvalidValueException {
		try {
			// The original exception stays attached as the cause.
			return ProjectIdBase.convert(projectId);
		} catch (IllegalArgumentException e) {
			throw new InvalidValueException(e.getMessage(), e);
		}
	}
}
