/*
 * Turns request parameter strings into compiled regular expressions. getConverter reads compile
 * flags from the parameter's RegExFlags annotation and gives them to a per-parameter
 * PatternConverter, which compiles each incoming string with those flags and turns bad syntax into
 * a 400 response.
 */
package com.melnevo.service.framework.impl.provider;

import com.melnevo.service.framework.parameter.RegExFlags;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.ext.ParamConverter;
import jakarta.ws.rs.ext.ParamConverterProvider;
import jakarta.ws.rs.ext.Provider;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.solmerio.lib.commons.string.StringUtils;

/** Provides {@link Pattern} parameter converter. */
@Provider
public class PatternConverterProvider implements ParamConverterProvider {

	@SuppressWarnings("unchecked")
	@Override
	public <T> ParamConverter<T> getConverter(java.lang.Class<T> rawType, Type genericType, Annotation[] annotations) {
		// The check runs on the declared type, so Pattern and its supertypes, such as Object,
		// match.
		if (rawType.isAssignableFrom(Pattern.class)) {
			int flags = getRegExFlags(annotations);
			return (ParamConverter<T>) new PatternConverter(flags);
		}
		return null;
	}

	/**
	 * Returns the flags to be used for regular expression compilation. These can be configured using the
	 * {@link RegExFlags} annotation.
	 */
	private static int getRegExFlags(Annotation[] annotations) {

		// The first RegExFlags annotation decides; with none the result is 0, which compiles
		// without flags.
		for (Annotation annotation : annotations) {
			if (annotation.annotationType() == RegExFlags.class) {
				return ((RegExFlags) annotation).value();
			}
		}
		return 0;
	}

	private static class PatternConverter implements ParamConverter<Pattern> {

		private final int flags;

		private PatternConverter(int flags) {
			this.flags = flags;
		}

		@Override
		public Pattern fromString(String patternString) {
			// Values that StringUtils.isEmpty accepts become null rather than being compiled.
			if (StringUtils.isEmpty(patternString)) {
				return null;
			}
			try {
				return Pattern.compile(patternString, flags);
			} catch (PatternSyntaxException e) {
				throw new BadRequestException("Invalid regex '" + patternString + "': " + e.getMessage(), e);
			}
		}

		@Override
		public String toString(Pattern pattern) {
			if (pattern == null) {
				return null;
			}
			// Pattern.toString returns only the source text, so the compile flags are not part of
			// the string form.
			return pattern.toString();
		}
	}
}
