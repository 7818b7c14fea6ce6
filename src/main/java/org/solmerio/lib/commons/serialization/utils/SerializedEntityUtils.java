package org.solmerio.lib.commons.serialization.utils;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.classes.SerializedClass;
import org.solmerio.lib.commons.serialization.objects.SerializedObject;

/** Utility methods for querying serialized entities. */
public final class SerializedEntityUtils {

	private SerializedEntityUtils() {
		// utility class
	}

	/** Returns the objects of the pool that are instances of the class or of its subclasses (none for null). */
	public static List<SerializedObject> findInstancesOf(@Nullable SerializedClass serializedClass,
			SerializedEntityPool pool) {
		List<SerializedObject> result = new ArrayList<>();
		if (serializedClass == null) {
			return result;
		}
		for (SerializedObject object : pool.getEntities(SerializedObject.class)) {
			if (object.getPlainClassHierarchy().contains(serializedClass)) {
				result.add(object);
			}
		}
		return result;
	}
}
