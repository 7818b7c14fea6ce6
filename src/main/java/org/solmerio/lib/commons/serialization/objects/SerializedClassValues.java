package org.solmerio.lib.commons.serialization.objects;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * The data one class of an object's class hierarchy contributes to the object: the values of the class's fields
 * (boxed primitives, or handles for object fields with 0 for null) in the order of the fields, and the data a custom
 * {@code writeObject} method wrote after them (handles of objects as Integer, block data as byte[]). Missing values
 * count as default values (false, 0 or null).
 */
public class SerializedClassValues {

	/** The field values. */
	private final List<@Nullable Object> values = new ArrayList<>();

	/** The data written after the fields. */
	private final List<Object> postFieldData = new ArrayList<>();

	/** Creates values holding the given number of default values. */
	public SerializedClassValues(int valueCount) {
		for (int i = 0; i < valueCount; i++) {
			values.add(null);
		}
	}

	/** Returns the number of values. */
	public int size() {
		return values.size();
	}

	/** Returns the value at the index, or null if there is none. */
	public @Nullable Object getValue(int index) {
		if (index >= values.size()) {
			return null;
		}
		return values.get(index);
	}

	/** Sets the value at the index, adding default values before it if needed. */
	public void setValue(int index, @Nullable Object value) {
		while (values.size() <= index) {
			values.add(null);
		}
		values.set(index, value);
	}

	/** Inserts a value at the index, adding default values before it if needed. */
	public void addValue(int index, @Nullable Object value) {
		while (values.size() < index) {
			values.add(null);
		}
		values.add(index, value);
	}

	/** Removes the value at the index, if there is one. */
	public void removeValue(int index) {
		if (index < values.size()) {
			values.remove(index);
		}
	}

	/** Returns the mutable data written after the fields: handles (Integer) and block data (byte[]). */
	public List<Object> getPostFieldData() {
		return postFieldData;
	}
}
