package com.melnevo.jsbuild.export;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonUnwrapped;

import java.lang.reflect.AnnotatedType;
import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.js_export.NotExported;

/**
 * Exports the fields and methods (for getters of Java classes) to JavaScript types.
 * <p>
 * Each given class is exported together with its direct superclass, unless that superclass is {@link Object} or
 * {@code java.lang.Record}.
 */
public class JavaToTypeScriptClassExporter {

	/**
	 * Order matters: the first exporter returning a type wins, so specific exporters come before
	 * the catch-all GeneralObjectExporter, and PrimitiveExporter precedes it so boxed numbers,
	 * strings and booleans map to primitives.
	 */
	private static final List<TypescriptTypeExporterBase> EXPORTER_CREATORS = CollectionUtils.asUnmodifiable(
			Arrays.asList(new AnnotationBasedExporter(), new PrimitiveExporter(), new FixedJsTypeExporter(),
					new EnumFieldExporter(), new ArrayFieldExporter(),
					new GenericCollectionFieldExporter(), new MapFieldExporter(), new GeneralObjectExporter()));

	/**
	 * Find the correct type for the field {@code field}
	 *
	 * @throws ExportTypeException If it can't resolve the field to a destination type
	 */
	public static TypescriptType getExportedType(Field field) throws ExportTypeException {
		return getExportedType(field.getType(), field.getAnnotatedType(), field);
	}

	private static TypescriptType getExportedType(Method method) {
		Class<?> returnType = method.getReturnType();
		return getExportedType(returnType, method.getAnnotatedReturnType(), method);
	}

	/**
	 * Returns the exported type for a java type (clazz, annotatedType).
	 *
	 * @throws ExportTypeException thrown if there is no matching exporter
	 */
	public static TypescriptType getExportedType(Class<?> clazz, AnnotatedType annotatedType,
												 Member member) throws ExportTypeException {
		// Tries each exporter in list order and returns the first non-empty result.
		for (TypescriptTypeExporterBase exporterCreator : EXPORTER_CREATORS) {
			Optional<TypescriptType> exportedType = exporterCreator.resolveJavaScriptType(clazz, annotatedType,
					member);
			if (exportedType.isPresent()) {
				return exportedType.get();
			}
		}

		// Only reached when no exporter matched; the null return serves only to satisfy the
		// compiler after the assertion.
		CCSMAssert.fail("Unable to export type for: " + member);
		return null;
	}

	/**
	 * Later entries overwrite earlier ones with the same name, so an unwrapped type's properties
	 * or a getter can replace a field of the same exported name. Insertion order keeps fields
	 * before getters.
	 */
	private static LinkedHashMap<String, TypescriptType> getFieldsAndMethodsWithType(Class<?> type)
			throws ExportTypeException {
		Field[] fields = type.getDeclaredFields();
		LinkedHashMap<String, TypescriptType> exportedFields = new LinkedHashMap<>();
		for (Field field : fields) {
			if (shouldBeExported(field)) {
				if (field.isAnnotationPresent(JsonUnwrapped.class)) {
					// JsonUnwrapped flattens the type so that the fields of this and all super types, recursively are
					// exported
					Class<?> currentType = field.getType();
					// Walks up to the first superclass that getSuperclass maps to null, so Object
					// and Record members are never included.
					do {
						exportedFields.putAll(getFieldsAndMethodsWithType(currentType));
						currentType = getSuperclass(currentType);
					} while (currentType != null);
				} else {
					exportedFields.put(getExportedFieldName(field, type), getExportedType(field));
				}
			}
		}

		Method[] methods = type.getDeclaredMethods();
		for (Method method : methods) {
			if (shouldBeExported(method)) {
				exportedFields.put(getExportedFieldName(method), getExportedType(method));
			}
		}
		return exportedFields;
	}

	private static String getExportedFieldName(Field field, Class<?> type) {
		if (!field.isAnnotationPresent(JsonProperty.class)) {
			throw new IllegalStateException(
					"Exported field " + field.getName() + " of class " + type.getSimpleName()
							+ " is not annotated with @JsonProperty, so it is not serialized. Annotate it, or exclude it with @NotExported or @JsonIgnore.");
		}
		String value = field.getAnnotation(JsonProperty.class).value();
		if (value.isEmpty()) {
			return field.getName();
		}
		return value;
	}

	private static String getExportedFieldName(Method method) {
		CCSMAssert.isTrue(method.isAnnotationPresent(JsonGetter.class),
				"Unable to export type for method field: " + method);

		String value = method.getAnnotation(JsonGetter.class).value();
		if (value.isEmpty()) {
			throw new IllegalStateException(
					"@JsonGetter annotation expected to have a non-empty value in classes exported to JavaScript");
		}
		return value;
	}

	/**
	 * Get whether or not this field should be exported or not
	 */
	private static boolean shouldBeExported(Field field) {
		// Deprecated and serialVersionUID fields are skipped even when they would be serialized.
		return !JsonUtils.isNotSerialized(field) && !field.isAnnotationPresent(NotExported.class)
				&& !field.getName().equals("serialVersionUID") && !field.isAnnotationPresent(Deprecated.class);
	}

	/**
	 * Returns true if we should export the given method.
	 */
	private static boolean shouldBeExported(Method method) {
		// All five conditions must hold: non-synthetic, non-static, named get..., annotated with
		// @JsonGetter, not deprecated.
		return !method.isSynthetic() && !Modifier.isStatic(method.getModifiers()) && method.getName()
				.startsWith("get") && method.isAnnotationPresent(JsonGetter.class) && !method.isAnnotationPresent(
				Deprecated.class);
	}

	/**
	 * Exports the given classes, which must not be enums.
	 *
	 * @return the exported classes with their fields (see {@link #getFieldsAndMethodsWithType(Class)}) and superclass
	 */
	public static Collection<ExportedTypeScriptClass> getExportedTypeScriptClasses(Collection<Class<?>> exportAnnotatedClasses)
			throws ExportTypeException {
		// Keyed by class, so a class listed twice is exported once; the returned values have no
		// defined order.
		Map<Class<?>, ExportedTypeScriptClass> currentlyExportedClasses = new HashMap<>();

		for (Class<?> classInHierarchy : exportAnnotatedClasses) {
			CCSMAssert.isFalse(classInHierarchy.isEnum(), "Expected no enums at this point");
			try {
				ExportedTypeScriptClass exportedClass = new ExportedTypeScriptClass(classInHierarchy,
						PairList.fromMap(getFieldsAndMethodsWithType(classInHierarchy)),
						getSuperclass(classInHierarchy));
				currentlyExportedClasses.put(classInHierarchy, exportedClass);
			} catch (Exception e) {
				// Any failure, including the IllegalStateException for an unannotated field, is
				// wrapped with the failing class's simple name.
				throw new ExportTypeException(
						"Failed to export javascript for class " + classInHierarchy.getSimpleName(), e);
			}
		}
		return currentlyExportedClasses.values();
	}

	/**
	 * Returns the direct superclass of the given type, or null if there is none or it is {@link Object} or
	 * {@code java.lang.Record}.
	 */
	private static Class<?> getSuperclass(Class<?> classInHierarchy) {
		Class<?> superClass = classInHierarchy.getSuperclass();
		if (superClass == null) {
			return null;
		}
		// Record classes have a java.lang.Record superclass, but we don't want to export that.
		return superClass != Object.class && !superClass.getName().equals("java.lang.Record") ? superClass : null;
	}

}
