package com.melnevo.service.framework.impl.provider;

import com.melnevo.wia.MelnevoIssueId;

import jakarta.ws.rs.ext.ParamConverter;
import jakarta.ws.rs.ext.ParamConverterProvider;
import jakarta.ws.rs.ext.Provider;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import org.solmerio.lib.commons.string.StringUtils;

/** Provides {@link MelnevoIssueId} parameter converter. */
@Provider
public class MelnevoIssueIdConverterProvider implements ParamConverterProvider {

	@SuppressWarnings("unchecked")
	@Override
	public <T> ParamConverter<T> getConverter(Class<T> rawType, Type genericType, Annotation[] annotations) {
		// Only exactly MelnevoIssueId matches; supertypes and subtypes are not served by this
		// provider.
		if (MelnevoIssueId.class.equals(rawType)) {
			ParamConverter<T> converter = new FunctionalConverter<>(annotations,
					input -> (T) convert(input));
			return converter;
		}
		return null;
	}

	/** Converts the given string to a {@link MelnevoIssueId}. */
	private static MelnevoIssueId convert(String issueId) throws InvalidValueException {
		// Missing and empty ids both become null rather than a parse error.
		if (StringUtils.isEmpty(issueId)) {
			return null;
		}
		try {
			return MelnevoIssueId.fromInternalId(issueId);
		} catch (IllegalArgumentException e) {
			throw new InvalidValueException(e.getMessage(), e);
		}
	}

}
