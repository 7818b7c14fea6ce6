/*
 * Supplies a JAX-RS parameter converter for every enum type. Incoming strings match constants
 * regardless of case, and dashes may stand in for underscores. Non-enum types are declined with
 * null so that other providers can claim them. For enums, the provider captures the constants and
 * the parameter name read from the annotations. When nothing matches, the converter uses them to
 * reject the request with a message listing the allowed values.
 */
package com.melnevo.service.framework.impl.provider;

import com.melnevo.service.framework.impl.util.JerseyParameterNameProvider;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.ext.ParamConverter;
import jakarta.ws.rs.ext.ParamConverterProvider;
import jakarta.ws.rs.ext.Provider;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Failing case-insensitive parameter conversion for enums.
 */
@Provider
public class CaseInsensitiveEnumParamConverterProvider implements ParamConverterProvider {

	/**
	 * The raw casts below are unavoidable because the method's T cannot be bound to Enum<T> at
	 * compile time, hence the suppressed warnings.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public <T> ParamConverter<T> getConverter(Class<T> rawType, Type genericType, Annotation[] annotations) {
		// Returning null tells the runtime that this provider does not handle the type.
		if (!rawType.isEnum()) {
			return null;
		}

		Class<Enum<?>> type = (Class<Enum<?>>) rawType;
		Enum<?>[] constants = type.getEnumConstants();
		// The name only feeds the error message, so it is resolved once per converter rather than
		// on each call.
		String parameterName = JerseyParameterNameProvider.getParameterNameFromAnnotations(annotations);
		return (ParamConverter<T>) new CaseInsensitiveEnumParamConverter(rawType, constants, parameterName);
	}

	/** Converter for an {@link Enum} implementation. */
	public static class CaseInsensitiveEnumParamConverter<T extends Enum<T>> implements ParamConverter<T> {

		private final Class<T> rawType;
		private final Enum<T>[] constants;
		private final String parameterName;

		private CaseInsensitiveEnumParamConverter(Class<T> rawType, Enum<T>[] constants, String parameterName) {
			this.rawType = rawType;
			this.constants = constants;
			this.parameterName = parameterName;
		}

		@Override
		public T fromString(String value) {
			// Empty input maps to null instead of an error, so an absent or blank parameter leaves
			// the value unset.
			if (StringUtils.isEmpty(value)) {
				return null;
			}

			T constant = EnumUtils.valueOfIgnoreCase(rawType, value);
			if (constant != null) {
				return constant;
			}

			// This second attempt runs only after the exact case-insensitive lookup failed:
			// "long-running" becomes "long_running" and can then match a constant LONG_RUNNING.
			T constantWithUnderscoresInsteadDashes = EnumUtils.valueOfIgnoreCase(rawType, value.replace("-", "_"));
			if (constantWithUnderscoresInsteadDashes != null) {
				return constantWithUnderscoresInsteadDashes;
			}

			// The list uses each constant's toString, so for an enum with OPEN and CLOSED and a
			// parameter named status, "foo" gives "status must be one of [OPEN, CLOSED], but was
			// foo" as a 400 response.
			String constantsList = Arrays.stream(constants).map(Enum::toString).collect(Collectors.joining(", "));
			String errMsg = String.format("%s must be one of [%s], but was %s", parameterName, constantsList, value);
			throw new BadRequestException(errMsg);
		}

		@Override
		public String toString(T value) {
			// This uses toString rather than name, so an enum that overrides toString serializes
			// with that text.
			return value.toString();
		}

	}

}
