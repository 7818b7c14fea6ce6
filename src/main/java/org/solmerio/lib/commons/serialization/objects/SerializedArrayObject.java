package org.solmerio.lib.commons.serialization.objects;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;

/** A serialized array: boxed primitives for arrays of primitives, handles (0 for null) for arrays of objects. */
public class SerializedArrayObject extends SerializedObjectBase {

	/** The elements. */
	private final List<@Nullable Object> values;

	/** Creates the array with the given elements and adds it to the pool. */
	public SerializedArrayObject(SerializedEntityPool pool, int classHandle, List<@Nullable Object> values) {
		super(pool, classHandle);
		this.values = new ArrayList<>(values);
	}

	/** Returns the number of elements. */
	public int size() {
		return values.size();
	}

	/** Returns the element at the index. */
	public @Nullable Object getValue(int index) {
		return values.get(index);
	}

	/** Appends an element. */
	public void addValue(@Nullable Object value) {
		values.add(value);
	}
}
