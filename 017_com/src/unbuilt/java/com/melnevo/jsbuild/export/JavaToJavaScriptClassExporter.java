package com.melnevo.jsbuild.export;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;

import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionMap;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;
import org.solmerio.lib.commons.js_export.NotExported;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * This class can export java classes annotated by {@link ExportToJavaScript}.
 */
public class JavaToJavaScriptClassExporter {

	/** The list of exporter creators used to export field types. */
	private static final List<TypescriptTypeExporterBase> EXPORTER_CREATORS = CollectionUtils.asUnmodifiable(Arrays.asList(
			new AnnotationBasedExporter(),
			new PrimitiveExporter(),
			new EnumFieldExporter(),
			new ArrayFieldExporter(),
			new GenericCollectionFieldExporter(),
			new MapFieldExporter(),
			new FixedJsTypeExporter(),
			new GeneralObjectExporter()));

	/**
	 * Resolve the JavaScript type for a field.
	 */
	public static String getExportedType(Field field) throws ExportTypeException {
		// The first exporter that returns a type wins, so the list order matters.
		// GeneralObjectExporter comes last as the catch-all, and specific exporters must stay
		// ahead of it.
		for (TypescriptTypeExporterBase exporterCreator : EXPORTER_CREATORS) {
			Optional<String> exportedType = exporterCreator.resolveJavaScriptType(field);
			if (exportedType.isPresent()) {
				return exportedType.get();
			}
		}

		CCSMAssert.fail("Unable to export type for field: " + field);
		return null;
	}

	/**
	 * Find exported fields and their JavaScript type descriptor for a java
	 * class.
	 */
	private static PairList<String, String> getFieldsWithType(Logger logger, Class<?> type) throws ExportTypeException {
		// These are only the fields declared on this class. Inherited fields reach the output
		// through the superclass export, and the array has no guaranteed order.
		Field[] fields = type.getDeclaredFields();
		PairList<String, String> exportedFields = new PairList<>(fields.length);
		for (Field field : fields) {
			if (shouldBeExported(field)) {
				exportedFields.add(getExportedFieldName(logger, field, type), getExportedType(field));
			}
		}
		return exportedFields;
	}

	/**
	 * Return the exported field name, i.e. the {@link JsonProperty} value if it
	 * exists or the field name.
	 */
	private static String getExportedFieldName(Logger logger, Field field, Class<?> type) {
		if (field.isAnnotationPresent(JsonProperty.class)) {
			String value = field.getAnnotation(JsonProperty.class).value();
			// An empty value is the JsonProperty default, so it is rejected here rather than
			// silently falling back to the field name.
			if (value.isEmpty()) {
				throw new IllegalStateException("@JsonProperty annotation expected to have a non-empty value in " +
						"classes exported to JavaScript");
			}
			return value;
		}
		logger.warn("Exported field " + field.getName() + " of class " + type.getSimpleName() +
				" is not annotated with @JsonProperty!");
		return field.getName();
	}

	/** Check whether a field should be exported. */
	private static boolean shouldBeExported(Field field) {
		return !JsonUtils.isNotSerialized(field) &&
				!field.isAnnotationPresent(NotExported.class) &&
				!field.getName().equals("serialVersionUID");
	}

	/**
	 * Obtain the entire class hierarchy sorted from top of the class hierarchy
	 * to its bottom based on the given list of classes annotated
	 * with @{@link ExportToJavaScript} or super classes thereof.
	 */
	private static List<Class<?>> obtainExportedClassHierarchyTopSorted(
			Collection<Class<?>> exportAnnotatedClasses) {

		// First determine the transitive super class closure and all sub classes of all classes involved
		Set<Class<?>> transitiveSuperClassClosure = new HashSet<>();
		Queue<Class<?>> unresolvedClasses = new LinkedList<>(exportAnnotatedClasses);
		SetMap<Class<?>, Class<?>> exportedSubClassesByClass = new SetMap<>();

		while (!unresolvedClasses.isEmpty()) {
			Class<?> currentClass = unresolvedClasses.poll();
			Class<?> superClass = currentClass.getSuperclass();
			transitiveSuperClassClosure.add(currentClass);
			// The walk stops at Object, so Object is neither exported nor used as a parent.
			if (superClass != Object.class) {
				// This check only avoids re-queuing classes already polled. A superclass shared by
				// two pending subclasses can still be queued twice, which is harmless because the
				// set and SetMap ignore duplicates.
				if (!transitiveSuperClassClosure.contains(superClass)) {
					unresolvedClasses.add(superClass);
				}
				// The edge runs from superclass to subclass, so the top sort puts every superclass
				// before its subclasses.
				exportedSubClassesByClass.add(superClass, currentClass);
			}
		}

		Pair<List<Class<?>>, List<Class<?>>> result = CollectionUtils.topSort(transitiveSuperClassClosure,
				exportedSubClassesByClass::getCollectionOrEmpty);
		List<Class<?>> unSortableClasses = result.getSecond();
		// A class hierarchy cannot contain cycles, so any unsortable class indicates a broken
		// hierarchy.
		CCSMAssert.isTrue(unSortableClasses.isEmpty(), () ->
				"Unable to top sort the following classes when exporting them to JavaScript: " + unSortableClasses);
		return result.getFirst();
	}

	/**
	 * Obtain all exported classes (generate a scheme for all fields).
	 *
	 * @param exportAnnotatedClasses The classes which have been marked for export.
	 */
	public static Collection<ExportedTypeScriptClass> getExportedJavaScriptClasses(
			Collection<Class<?>> exportAnnotatedClasses, Logger logger) throws ExportTypeException {

		// Top sort class hierarchy so super classes are exported before their sub classes
		List<Class<?>> sortedClassHierarchy = obtainExportedClassHierarchyTopSorted(exportAnnotatedClasses);

		Map<Class<?>, ExportedTypeScriptClass> currentlyExportedClasses = new HashMap<>();
		for (Class<?> classInHierarchy : sortedClassHierarchy) {
			CCSMAssert.isFalse(classInHierarchy.isEnum(), "Expected no enums at this point");

			try {
				warnIfClassNotExportAnnotated(logger, classInHierarchy);

				ExportedTypeScriptClass exportedClass = new ExportedTypeScriptClass(classInHierarchy,
						getFieldsWithType(logger, classInHierarchy),
						currentlyExportedClasses.get(classInHierarchy.getSuperclass()));

				currentlyExportedClasses.put(classInHierarchy, exportedClass);
			} catch (Exception e) {
				// The cause is wrapped so the message names the class whose export failed.
				throw new ExportTypeException("Failed to export javascript for class " + classInHierarchy.getSimpleName(), e);
			}
		}
		// The returned collection is in HashMap order, not hierarchy order.
		return currentlyExportedClasses.values();
	}

	/** Logs a warning if the given class is not annotated with {@link ExportToJavaScript}. */
	private static void warnIfClassNotExportAnnotated(Logger logger, Class<?> classInHierarchy) {
		boolean annotationPresent = classInHierarchy.isAnnotationPresent(ExportToJavaScript.class);
		// This is a plain substring match on the fully qualified name, so any package or class
		// containing either word triggers the warning.
		boolean classInMelnevoOrSolmerio = StringUtils.containsOneOf(classInHierarchy.getName(), "melnevo", "solmerio");
		if (!annotationPresent && classInMelnevoOrSolmerio) {
			logger.warn("Class '" + classInHierarchy.getName() + "' is exported to JavaScript but not annotated with '"
					+ ExportToJavaScript.class.getName() + "'. Consider adding the annotation to allow type "
					+ "resolution of exported class fields using the type.");
		}
	}

}
