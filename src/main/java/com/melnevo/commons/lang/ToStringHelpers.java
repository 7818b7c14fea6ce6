package com.melnevo.commons.lang;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import com.google.common.base.MoreObjects;
import com.google.common.base.MoreObjects.ToStringHelper;

/**
 * Creates {@link ToStringHelper}s that list the fields of an object by reflection.
 */
public class ToStringHelpers {

	private ToStringHelpers() {
		// static utility
	}

	/** Creates a helper listing all non-static fields of the object and its super classes, null values omitted. */
	public static ToStringHelper toReflectiveStringHelper(Object object) {
		return toReflectiveStringHelper(object, true);
	}

	/**
	 * Creates a helper listing all non-static fields of the object and its super classes.
	 *
	 * @param omitNullValues whether fields holding null are left out
	 */
	public static ToStringHelper toReflectiveStringHelper(Object object, boolean omitNullValues) {
		ToStringHelper helper = MoreObjects.toStringHelper(object);
		if (omitNullValues) {
			helper.omitNullValues();
		}
		for (Class<?> type = object.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
			for (Field field : type.getDeclaredFields()) {
				if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic()) {
					continue;
				}
				try {
					field.setAccessible(true);
					helper.add(field.getName(), field.get(object));
				} catch (RuntimeException | IllegalAccessException e) {
					helper.add(field.getName(), "<inaccessible>");
				}
			}
		}
		return helper;
	}
}
