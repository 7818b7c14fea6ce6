package com.melnevo.jsbuild.export;

import com.melnevo.jsbuild.module.EnumJavaScriptGenerationUtils;

import java.lang.reflect.AnnotatedType;
import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.ParameterizedType;
import java.util.Optional;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.jspecify.annotations.Nullable;

/**
 * Base class for exporters that resolve the TypeScript type of a Java type, with helpers for building array, map and
 * enum types.
 */
abstract class TypescriptTypeExporterBase {

	/**
	 * Returns the fitting {@link TypescriptType} for the given type or an empty {@link Optional} if the type does
	 * not match this {@link TypescriptTypeExporterBase}
	 */
	public abstract Optional<TypescriptType> resolveJavaScriptType(Class<?> clazz, AnnotatedType annotatedType,
																   Member member) throws ExportTypeException;

	/**
	 * Returns true iff the type is a class with generic parameters.
	 */
	protected static boolean hasGenericArguments(Class<?> type) {
		// Checks the declared type parameters of the class, not the arguments used at a use site.
		return type.getTypeParameters().length > 0;
	}

	protected static boolean hasGenericArguments(ParameterizedType parameterizedType) {
		return parameterizedType.getActualTypeArguments().length > 0;
	}

	/**
	 * Primitive fields are never nullable, even when annotated.
	 */
	protected static boolean isNullable(Field field) {
		return !field.getType().isPrimitive()
				&& field.getAnnotatedType().isAnnotationPresent(Nullable.class);
	}

	protected static boolean isNullable(AnnotatedType annotatedType) {
		return annotatedType.isAnnotationPresent(Nullable.class);
	}

	protected static TypescriptType arrayWithType(TypescriptType typeName, boolean isNullable) {
		return new TypescriptType("Array<" + typeName.toNullableType() + ">", isNullable);
	}

	protected static TypescriptType mapWithTypes(TypescriptType keyType, TypescriptType valueType, boolean isNullable) {
		// A key is treated as an enum if its name begins with "E" and ends with "Entry"; such
		// records become Partial because not every enum value needs a key.
		boolean isEnumKey =
				keyType.toNullableType().startsWith("E") && keyType.toNullableType().endsWith("Entry");
		if (isEnumKey) {
			return new TypescriptType(
					"Partial<Record<" + keyType.toNullableType() + ", " + valueType.toNullableType()
							+ ">>", isNullable);
		}
		return new TypescriptType("Record<" + keyType.toNullableType() + ", " + valueType.toNullableType() + ">",
				isNullable);
	}

	protected static String createDataClassTypeName(Class<?> type) {
		return type.getSimpleName();
	}

	protected static TypescriptType createEnumClassType(Class<?> enumType, boolean isNullable) {
		// Enums must be exported themselves so the referenced type definition exists.
		if (!enumType.isAnnotationPresent(ExportToTypeScript.class)) {
			throw new ExportTypeException(
					"Enum " + enumType.getSimpleName() + " is not marked with @" + ExportToTypeScript.class
							.getSimpleName());
		}

		return new TypescriptType(
				EnumJavaScriptGenerationUtils.getNameTypeDefinitionName(createDataClassTypeName(enumType)),
				isNullable);
	}

}
