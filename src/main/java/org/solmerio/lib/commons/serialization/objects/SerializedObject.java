package org.solmerio.lib.commons.serialization.objects;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.classes.SerializedClass;

/**
 * A serialized object: one {@link SerializedClassValues} per class of its class hierarchy, ordered from the topmost
 * serializable superclass to the object's class (for externalizable classes only one with the external data).
 */
public class SerializedObject extends SerializedObjectBase {

	/** The values per class of the hierarchy. */
	private final List<SerializedClassValues> fieldSets;

	/** Creates the object and adds it to the pool. */
	public SerializedObject(int classHandle, List<SerializedClassValues> fieldSets, SerializedEntityPool pool) {
		super(pool, classHandle);
		this.fieldSets = new ArrayList<>(fieldSets);
	}

	/** Returns the number of field sets. */
	public int getFieldSetCount() {
		return fieldSets.size();
	}

	/** Returns the field set at the index. */
	public SerializedClassValues getFieldSet(int index) {
		return fieldSets.get(index);
	}

	/** Inserts the field set at the index. */
	public void addFieldSet(SerializedClassValues fieldSet, int index) {
		fieldSets.add(index, fieldSet);
	}

	/** Removes the field set at the index. */
	public void removeFieldSet(int index) {
		fieldSets.remove(index);
	}

	/**
	 * Returns the descriptors of the object's class and its serializable superclasses, from the topmost superclass
	 * to the object's class (the order of the field sets).
	 */
	public List<SerializedClass> getPlainClassHierarchy() {
		List<SerializedClass> hierarchy = new ArrayList<>();
		int handle = getClassHandle();
		while (handle != 0) {
			SerializedClass serializedClass;
			try {
				serializedClass = pool.getEntity(handle, SerializedClass.class);
			} catch (IOException e) {
				throw new IllegalStateException("Broken class hierarchy of " + this, e);
			}
			hierarchy.add(serializedClass);
			handle = serializedClass.getSuperClassHandle();
		}
		Collections.reverse(hierarchy);
		return hierarchy;
	}

	/**
	 * Returns the field set holding the field (searching from the object's class upwards) and the index of the
	 * field's value in it.
	 *
	 * @throws IOException
	 *             if no class of the hierarchy has the field.
	 */
	public Pair<SerializedClassValues, Integer> getFieldSetAndIndex(String fieldName) throws IOException {
		Pair<SerializedClassValues, Integer> result = findFieldSetAndIndex(fieldName);
		if (result == null) {
			throw new IOException("No field " + fieldName + " in the class hierarchy of " + this);
		}
		return result;
	}

	private @Nullable Pair<SerializedClassValues, Integer> findFieldSetAndIndex(String fieldName) {
		List<SerializedClass> hierarchy = getPlainClassHierarchy();
		for (int i = Math.min(hierarchy.size(), fieldSets.size()) - 1; i >= 0; i--) {
			int index = hierarchy.get(i).getFieldIndex(fieldName);
			if (index >= 0) {
				return new Pair<>(fieldSets.get(i), index);
			}
		}
		return null;
	}

	/**
	 * Returns the value of the field: a boxed primitive, or the handle (0 for null) for object fields. Returns null if
	 * the hierarchy has no such field.
	 */
	public @Nullable Object getFieldValue(String fieldName) {
		Pair<SerializedClassValues, Integer> location = findFieldSetAndIndex(fieldName);
		if (location == null) {
			return null;
		}
		return location.getFirst().getValue(location.getSecond());
	}

	/**
	 * Sets the value of the field: a boxed primitive, or the handle (0 for null) for object fields.
	 *
	 * @throws IOException
	 *             if no class of the hierarchy has the field.
	 */
	public void setFieldValue(String fieldName, @Nullable Object value) throws IOException {
		Pair<SerializedClassValues, Integer> location = getFieldSetAndIndex(fieldName);
		location.getFirst().setValue(location.getSecond(), value);
	}
}
