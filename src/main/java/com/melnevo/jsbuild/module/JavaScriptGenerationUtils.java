package com.melnevo.jsbuild.module;

import com.melnevo.jsbuild.JsBuildException;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.lib.commons.js_export.NotExported;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Generates JavaScript source code from Java objects: object literals of their fields and Closure enums of given
 * instances.
 */
public final class JavaScriptGenerationUtils {

	/** The Closure namespace of generated data types. */
	public static final String DATA_NAMESPACE = "ts.data.";

	private JavaScriptGenerationUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Generates a Closure enum (provided as {@value #DATA_NAMESPACE} plus the enum name) with one literal per instance.
	 * The value of each literal is an object literal of the instance's fields (see
	 * {@link #createPropertyLiterals(Class, Object)}).
	 *
	 * @param type
	 *            the type of the instances, whose declared fields are exported.
	 * @param literalFunction
	 *            returns the name of the enum literal of an instance.
	 */
	public static <T> String generateEnumFromInstances(Class<T> type, List<T> instances, String enumName,
			Function<T, String> literalFunction) throws JsBuildException {
		String namespace = DATA_NAMESPACE + enumName;
		StringBuilder builder = new StringBuilder();
		builder.append("goog.provide('").append(namespace).append("');\n\n");
		List<String> propertyTypes = new ArrayList<>();
		for (Field field : getExportedFields(type)) {
			propertyTypes.add(field.getName() + ": " + toClosureType(field.getType()));
		}
		builder.append("/**\n * Generated from instances of Java type ").append(type.getName())
				.append(".\n * @enum {{").append(String.join(", ", propertyTypes)).append("}}\n */\n");
		builder.append(namespace).append(" = {\n");
		for (T instance : instances) {
			builder.append('\t').append(literalFunction.apply(instance)).append(": {")
					.append(String.join(", ", createPropertyLiterals(type, instance))).append("},\n");
		}
		builder.append("};\n");
		return builder.toString();
	}

	/**
	 * Returns the properties ("name: value") of the given instance for a JavaScript object literal: one for each
	 * declared, non-static field of the type whose type has a literal form (primitives, strings, enums and arrays of
	 * these) and that is not {@link NotExported}.
	 */
	public static List<String> createPropertyLiterals(Class<?> type, Object instance) throws JsBuildException {
		List<String> properties = new ArrayList<>();
		for (Field field : getExportedFields(type)) {
			try {
				field.setAccessible(true);
				properties.add(field.getName() + ": " + toLiteral(field.get(instance)));
			} catch (IllegalAccessException | RuntimeException e) {
				throw new JsBuildException("Could not read field " + field.getName() + " of " + type.getName(), e);
			}
		}
		return properties;
	}

	/** Returns the fields written by {@link #createPropertyLiterals(Class, Object)}. */
	private static List<Field> getExportedFields(Class<?> type) {
		List<Field> fields = new ArrayList<>();
		for (Field field : type.getDeclaredFields()) {
			if (!Modifier.isStatic(field.getModifiers()) && !field.isSynthetic()
					&& !field.isAnnotationPresent(NotExported.class) && hasLiteralForm(field.getType())) {
				fields.add(field);
			}
		}
		return fields;
	}

	/** Returns the Closure type of values of a type with {@link #hasLiteralForm(Class) literal form}. */
	private static String toClosureType(Class<?> type) {
		if (type.isArray()) {
			return "?Array<" + toClosureType(type.getComponentType()) + ">";
		}
		String closureType = "string";
		if (type == boolean.class || type == Boolean.class) {
			closureType = "boolean";
		} else if (type.isPrimitive() && type != char.class || Number.class.isAssignableFrom(type)) {
			closureType = "number";
		}
		if (type.isPrimitive()) {
			return closureType;
		}
		return "?" + closureType;
	}

	/** Returns whether values of the given type can be written as JavaScript literals. */
	private static boolean hasLiteralForm(Class<?> type) {
		if (type.isArray()) {
			return hasLiteralForm(type.getComponentType());
		}
		return type.isPrimitive() || type.isEnum() || Number.class.isAssignableFrom(type) || type == Boolean.class
				|| type == Character.class || type == String.class;
	}

	/** Returns the JavaScript literal of the given value of a type with {@link #hasLiteralForm(Class) literal form}. */
	public static String toLiteral(@Nullable Object value) {
		if (value == null) {
			return "null";
		}
		if (value.getClass().isArray()) {
			List<String> elements = new ArrayList<>();
			for (int i = 0; i < Array.getLength(value); i++) {
				elements.add(toLiteral(Array.get(value, i)));
			}
			return "[" + String.join(", ", elements) + "]";
		}
		if (value instanceof Number || value instanceof Boolean) {
			return value.toString();
		}
		if (value instanceof Enum<?> enumValue) {
			return JsonUtils.serializeToJSON(enumValue.name());
		}
		// JSON strings are valid JavaScript string literals.
		return JsonUtils.serializeToJSON(value.toString());
	}
}
