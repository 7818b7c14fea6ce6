package com.melnevo.ui.documentation.schema;

import com.fasterxml.jackson.databind.JavaType;

import io.swagger.v3.core.converter.AnnotatedType;

import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.lang.annotation.Annotation;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.stream.Stream;

/* package */ class Utils {

	private Utils() {

	}

	/**
	 * Checks whether the given parameter is annotated with a {@link PathParam} or {@link QueryParam} annotation.
	 */
	public static boolean isPathOrQueryParameter(AnnotatedType type) {
		// Annotations are compared by exact type, so other parameter annotations such as BeanParam
		// do not count.
		return getAnnotations(type).anyMatch(
				a -> a.annotationType() == PathParam.class || a.annotationType() == QueryParam.class);
	}

	/**
	 * Returns the context annotations of the given type.
	 */
	public static Stream<Annotation> getAnnotations(AnnotatedType type) {
		// Only the context annotations of the parameter or field are searched, not the annotations
		// of its declared class.
		Annotation[] annotations = type.getCtxAnnotations();
		// A null or empty array both give an empty stream, so callers never need a null check.
		if (annotations != null && annotations.length != 0) {
			return Arrays.stream(annotations);
		} else {
			return Stream.empty();
		}
	}

	/**
	 * Returns the raw class of the given type.
	 */
	public static Class<?> getRawType(AnnotatedType type) {
		return getRawType(type.getType());
	}

	/**
	 * Any other Type, such as a wildcard or type variable, throws an exception, so supports must
	 * not be called with one.
	 */
	private static Class<?> getRawType(Type type) {
		return switch (type) {
			case Class<?> clazz -> clazz;
			// Parameterized types are unwrapped recursively, so List<String> yields List.
			case ParameterizedType parameterizedType -> getRawType(parameterizedType.getRawType());
			case JavaType javaType -> javaType.getRawClass();
			default -> throw new UnsupportedOperationException("Unsupported type: " + type);
		};
	}
}
