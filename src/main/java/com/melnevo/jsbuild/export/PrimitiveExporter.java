/*
 * Maps Java numbers, strings and booleans to TypeScript primitive type names. resolvePrimitiveType
 * picks an ETypescriptType and returns its name, and resolveJavaScriptType wraps that name with
 * nullability taken from @Nullable on the annotated type.
 */
package com.melnevo.jsbuild.export;

import java.lang.reflect.AnnotatedType;
import java.lang.reflect.Member;
import java.util.Optional;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;

public class PrimitiveExporter extends TypescriptTypeExporterBase {

	/**
	 * Only these four primitives are matched here, so short, byte and char fall through to later
	 * exporters.
	 */
	private static final Set<Class<?>> PRIMITIVE_NUMBER_TYPES = CollectionUtils.asHashSet(double.class, int.class,
			float.class, long.class);

	@Override
	public Optional<TypescriptType> resolveJavaScriptType(Class<?> clazz, AnnotatedType annotatedType, Member member) {
		return resolvePrimitiveType(clazz).map(
				javaScriptType -> new TypescriptType(javaScriptType, isNullable(annotatedType)));
	}

	/**
	 * Returns the TypeScript type for primitive numbers, strings and booleans
	 */
	public static Optional<String> resolvePrimitiveType(Class<?> type) {
		// A later match would overwrite an earlier one, but String, Boolean and Number subclasses
		// are disjoint, so at most one branch sets this.
		ETypescriptType closureType = null;
		if (isNumber(type)) {
			closureType = ETypescriptType.NUMBER;
		}

		if (isString(type)) {
			closureType = ETypescriptType.STRING;
		}

		if (isBoolean(type)) {
			closureType = ETypescriptType.BOOLEAN;
		}

		// No match leaves null, which yields an empty Optional.
		return Optional.ofNullable(closureType).map(ETypescriptType::getTypeName);
	}

	private static boolean isBoolean(Class<?> type) {
		return boolean.class == type || Boolean.class.isAssignableFrom(type);
	}

	private static boolean isString(Class<?> type) {
		return String.class.isAssignableFrom(type);
	}

	/**
	 * Returns whether the given type is a number.
	 */
	private static boolean isNumber(Class<?> type) {
		// Boxed and other Number subclasses, e.g. Integer or BigDecimal, also map to NUMBER.
		return PRIMITIVE_NUMBER_TYPES.contains(type) || Number.class.isAssignableFrom(type);
	}

}
