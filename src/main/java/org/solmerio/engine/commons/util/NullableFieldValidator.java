package org.solmerio.engine.commons.util;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.InaccessibleObjectException;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.Nullable;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Checks deserialized objects: every {@link JsonProperty} field that is not marked as nullable (by any annotation
 * called {@code Nullable}) must hold a value. Nested objects of the application, collections and maps are checked
 * recursively.
 */
public final class NullableFieldValidator {

	/** Stands for the value of a field that cannot be read; such fields are not checked. */
	private static final Object INACCESSIBLE = new Object();

	private NullableFieldValidator() {
		// utility class
	}

	/** Checks the object and returns it. */
	public static <T> T ensureAllFieldsNonNull(T object) throws JsonSerializationException {
		validate(object, object.getClass().getSimpleName(), Collections.newSetFromMap(new IdentityHashMap<>()));
		return object;
	}

	/** Checks the object deserialized from the given JSON and returns it; the JSON is named in the error. */
	public static <T> T ensureAllFieldsNonNull(T object, String json) throws JsonSerializationException {
		try {
			return ensureAllFieldsNonNull(object);
		} catch (JsonSerializationException e) {
			throw new JsonSerializationException(e.getMessage() + " in JSON: " + json, e);
		}
	}

	/** Checks the value, whose position in the checked object is given by the path. */
	private static void validate(@Nullable Object value, String path, Set<Object> visited)
			throws JsonSerializationException {
		if (value == null || !visited.add(value)) {
			return;
		}
		if (value instanceof Iterable<?> iterable) {
			int index = 0;
			for (Object element : iterable) {
				validate(element, path + "[" + index++ + "]", visited);
			}
			return;
		}
		if (value instanceof Map<?, ?> map) {
			for (Map.Entry<?, ?> entry : map.entrySet()) {
				validate(entry.getValue(), path + "[" + entry.getKey() + "]", visited);
			}
			return;
		}
		if (value instanceof Object[] array) {
			for (int i = 0; i < array.length; i++) {
				validate(array[i], path + "[" + i + "]", visited);
			}
			return;
		}
		if (!isApplicationClass(value.getClass())) {
			return;
		}
		for (Class<?> type = value.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
			for (Field field : type.getDeclaredFields()) {
				if (Modifier.isStatic(field.getModifiers()) || field.getType().isPrimitive()
						|| !field.isAnnotationPresent(JsonProperty.class)) {
					continue;
				}
				Object fieldValue = readField(field, value);
				if (fieldValue == INACCESSIBLE) {
					continue;
				}
				String fieldPath = path + "." + field.getName();
				if (fieldValue == null && !isNullable(field)) {
					throw new JsonSerializationException("Required field " + fieldPath + " is missing or null");
				}
				validate(fieldValue, fieldPath, visited);
			}
		}
	}

	/** Whether the class belongs to the application rather than the JDK or a library. */
	private static boolean isApplicationClass(Class<?> type) {
		String name = type.getName();
		return !type.isEnum() && !type.isPrimitive() && !name.startsWith("java") && !name.startsWith("com.fasterxml")
				&& !name.startsWith("tools.jackson");
	}

	/** Whether the field is annotated as nullable. */
	private static boolean isNullable(Field field) {
		return hasNullableAnnotation(field.getAnnotations())
				|| hasNullableAnnotation(field.getAnnotatedType().getAnnotations());
	}

	/** Whether one of the annotations is called {@code Nullable}. */
	private static boolean hasNullableAnnotation(Annotation[] annotations) {
		for (Annotation annotation : annotations) {
			if (annotation.annotationType().getSimpleName().equals("Nullable")) {
				return true;
			}
		}
		return false;
	}

	/** Returns the value of the field of the object, or {@link #INACCESSIBLE}. */
	private static @Nullable Object readField(Field field, Object object) {
		try {
			field.setAccessible(true);
			return field.get(object);
		} catch (IllegalAccessException | InaccessibleObjectException e) {
			return INACCESSIBLE;
		}
	}
}
