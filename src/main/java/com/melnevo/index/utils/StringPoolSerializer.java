package com.melnevo.index.utils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UTFDataFormatException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Superclass for serializers that write each distinct string once: first the string pool (an int count followed by the
 * strings in UTF form), then the data, which refers to strings by their index in the pool. Read back with
 * {@link StringPoolDeserializer}.
 */
public abstract class StringPoolSerializer {

	/** The strings of the pool, in order. */
	private final List<String> stringPool = new ArrayList<>();

	/** The index of each string in the pool. */
	private final Map<String, Integer> stringIndexes = new HashMap<>();

	/** Adds the string to the pool (if not contained yet); all strings must be added before {@link #serialize()}. */
	public void addString(String string) {
		if (string != null && !stringIndexes.containsKey(string)) {
			stringIndexes.put(string, stringPool.size());
			stringPool.add(string);
		}
	}

	/** Returns the serialized string pool followed by the data. */
	public byte[] serialize() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (DataOutputStream dos = new DataOutputStream(out)) {
			dos.writeInt(stringPool.size());
			for (String string : stringPool) {
				dos.writeUTF(string);
			}
			serializeData(dos);
		} catch (UTFDataFormatException e) {
			throw new IllegalArgumentException("String too long to be serialized", e);
		} catch (IOException e) {
			throw new AssertionError("Working in memory should not allow this!", e);
		}
		return out.toByteArray();
	}

	/** Writes the actual data. */
	protected abstract void serializeData(DataOutputStream dos) throws IOException;

	/** Writes a reference to the string, which must be in the pool; {@code null} is written as -1. */
	protected void writeString(String string, DataOutputStream dos) throws IOException {
		if (string == null) {
			dos.writeInt(-1);
			return;
		}
		Integer index = stringIndexes.get(string);
		if (index == null) {
			throw new IllegalStateException("String not added to the pool before serialization: " + string);
		}
		dos.writeInt(index);
	}
}
