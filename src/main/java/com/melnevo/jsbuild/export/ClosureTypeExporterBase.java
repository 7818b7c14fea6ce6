package com.melnevo.jsbuild.export;

import java.lang.reflect.Field;
import java.util.Optional;

import javax.annotation.Nullable;

/** Resolves types for Closure for java field. */
/* package */ abstract class ClosureTypeExporterBase {

	/**
	 * Resolves the JavaScript type for a given java {@link Field}.
	 * 
	 * @return the optional JavaScript type of a java {@link Field}. Should be
	 *         {@link Optional#empty()} if that exporting does not fit to this
	 *         exporter base class.
	 */
	public abstract Optional<String> resolveJavaScriptType(Field fieldToExport) throws ExportTypeException;

	/**
	 * Method returns false for primitives (long, boolean, etc.), but true for
	 * Lists, etc.
	 */
	protected static boolean hasGenericArguments(Class<?> type) {
		// This checks only declared type variables, so a raw List counts as generic while a String
		// or an int does not.
		return type.getTypeParameters().length > 0;
	}

	/**
	 * Method returns true for non-primitive fields that are annotated with
	 * {@link Nullable}. Method returns false for primitives (long, boolean,
	 * etc.), which are implicitly not nullable.
	 */
	protected static boolean isNullable(Field field) {
		// Primitives can never hold null, so @Nullable on a primitive field is ignored.
		return !field.getType().isPrimitive() && field.isAnnotationPresent(Nullable.class);
	}

	protected static String arrayWithType(String typeName, boolean isNullable) {
		// For example, ("number", true) gives "?Array<number>" and ("number", false) gives
		// "!Array<number>".
		return addNullablePrefixForObject("Array<" + typeName + ">", isNullable);
	}

	protected static String mapWithTypes(String keyType, String valueType, boolean isNullable) {
		// For example, ("string", "number", false) gives "!Object<string, number>".
		return addNullablePrefixForObject("Object<" + keyType + ", " + valueType + ">", isNullable);
	}

	/**
	 * Adds a prefix {@link #addNullablePrefix(String)} if an object is nullable,
	 * otherwise {@link #addNotNullablePrefix(String)} must be added.
	 */
	protected static String addNullablePrefixForObject(String type, boolean nullable) {
		if (nullable) {
			return addNullablePrefix(type);
		}
		return addNotNullablePrefix(type);
	}

	/**
	 * Prepends a nullable prefix ('?') to the provided value.
	 */
	protected static String addNullablePrefix(String type) {
		return "?" + type;
	}

	/**
	 * Prepends a not-nullable prefix ('!') to the provided value.
	 */
	protected static String addNotNullablePrefix(String type) {
		return "!" + type;
	}

	protected static String createDataClassType(Class<?> type) {
		// Only the simple name is used, so two exported classes with the same simple name in
		// different packages map to the same JavaScript type.
		return "ts.data." + type.getSimpleName();
	}

}
