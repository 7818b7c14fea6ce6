/*
 * Parses request parameter strings into uniform paths for parameters declared as UniformPath,
 * IUniformPath or a subtype of either. Each converter remembers whether the parameter carries
 * ResolveToCodePath and what its declared type is; it parses the string, resolves virtual code
 * paths to code paths when asked, then checks the result against the declared type, reporting
 * parse errors and type mismatches as InvalidValueException.
 */
package com.melnevo.service.framework.impl.provider;

import com.melnevo.service.framework.parameter.ResolveToCodePath;

import jakarta.ws.rs.ext.ParamConverter;
import jakarta.ws.rs.ext.ParamConverterProvider;
import jakarta.ws.rs.ext.Provider;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.Arrays;

import org.solmerio.lib.commons.uniformpath.IUniformPath;
import org.solmerio.lib.commons.uniformpath.IVirtualCodeUniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Provides {@link UniformPath} and {@link IUniformPath} parameter converter.
 */
@Provider
public class UniformPathConverterProvider implements ParamConverterProvider {

	@SuppressWarnings("unchecked")
	@Override
	public <P> ParamConverter<P> getConverter(Class<P> rawType, Type genericType, Annotation[] annotations) {
		// Only these two types and their subtypes match, not supertypes such as Object.
		if (UniformPath.class.isAssignableFrom(rawType)) {
			return (ParamConverter<P>) new UniformPathConverter<>(annotations, rawType.asSubclass(UniformPath.class));
		} else if (IUniformPath.class.isAssignableFrom(rawType)) {
			return (ParamConverter<P>) new UniformPathConverter<>(annotations, rawType.asSubclass(IUniformPath.class));
		}
		return null;
	}

	/**
	 * Converter for a subtype of {@link UniformPath} or {@link IUniformPath}
	 */
	private static class UniformPathConverter<P> extends GenericConverterBase<P> {

		private final boolean resolveToCodePath;
		private final Class<P> targetType;

		private UniformPathConverter(Annotation[] annotations, Class<P> targetType) {
			super(annotations);

			resolveToCodePath = Arrays.stream(annotations)
					.anyMatch(annotation -> annotation.annotationType().equals(ResolveToCodePath.class));

			this.targetType = targetType;
		}

		@Override
		protected P convert(String uniformPath) throws InvalidValueException {
			// Only null returns early; an empty string still goes to UniformPath.parse.
			if (uniformPath == null) {
				return null;
			}

			UniformPath converted;

			try {
				converted = UniformPath.parse(uniformPath);
			} catch (IllegalArgumentException e) {
				throw new InvalidValueException(e.getMessage(), e);
			}

			if (resolveToCodePath && converted instanceof IVirtualCodeUniformPath) {
				converted = ((IVirtualCodeUniformPath) converted).resolveToCodePath();
			}

			// A parameter declared as a narrower subtype rejects paths that parse to a different
			// kind, judged after any code path resolution.
			if (!targetType.isInstance(converted)) {
				throw new InvalidValueException(
						"Expected %s to be of type %s but was %s".formatted(converted, targetType, converted.getClass()));
			}

			return targetType.cast(converted);
		}

	}
}
