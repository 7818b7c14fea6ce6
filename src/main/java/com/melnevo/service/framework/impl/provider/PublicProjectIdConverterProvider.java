/*
 * Converts request parameter strings into PublicProjectId values for parameters declared as that
 * class or one of its superclasses; empty input becomes null and constructor rejections become
 * InvalidValueException.
 */
package com.melnevo.service.framework.impl.provider;

import jakarta.ws.rs.ext.ParamConverter;
import jakarta.ws.rs.ext.ParamConverterProvider;
import jakarta.ws.rs.ext.Provider;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.lib.commons.string.StringUtils;

/** Provides {@link PublicProjectId} parameter converter. */
@Provider
public class PublicProjectIdConverterProvider implements ParamConverterProvider {

	@SuppressWarnings("unchecked")
	@Override
	public <P> ParamConverter<P> getConverter(Class<P> rawType, Type genericType, Annotation[] annotations) {
		// Interface types are excluded even when PublicProjectId is assignable to them.
		if (rawType.isAssignableFrom(PublicProjectId.class) && !rawType.isInterface()) {
			return new FunctionalConverter<>(annotations,
					input -> (P) convert(input));
		}
		return null;
	}

	/** Converts the given string to a {@link PublicProjectId}. */
	private static PublicProjectId convert(String projectId) throws InvalidValueException {
		if (StringUtils.isEmpty(projectId)) {
			return null;
		}

		try {
			return new PublicProjectId(projectId);
		} catch (IllegalArgumentException e) {
			// The constructor's IllegalArgumentException message is passed on unchanged as the
			// InvalidValueException message.
			throw new InvalidValueException(e.getMessage(), e);
		}
	}
}
