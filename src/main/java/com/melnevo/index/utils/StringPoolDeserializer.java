package com.melnevo.index.utils;

import com.melnevo.commons.utils.StringPool;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Superclass for deserializers of data written with a string pool.
 */
public abstract class StringPoolDeserializer<DATA> {

	/** Strings from the string pool. */
	private final List<String> stringPool = new ArrayList<>();

	/** Deserializes the given data and returns it. */
	public DATA deserialize(byte[] data) {
		// The data must start with the string pool, an int count followed by that many UTF
		// strings, before the payload.
		try (DataInputStream din = new DataInputStream(new ByteArrayInputStream(data))) {
			deserializeStringPool(din);
			return deserializeData(din);
		} catch (IOException e) {
			// A ByteArrayInputStream does not raise I/O errors for valid reads, so an IOException
			// here is treated as unreachable.
			throw new AssertionError("Working in memory should not allow this!", e);
		}
	}

	/** Deserializes the string pool. */
	private void deserializeStringPool(DataInputStream din) throws IOException {
		// Strings are interned so equal values from many records share one instance.
		int stringPoolSize = din.readInt();
		stringPool.clear();
		for (int i = 0; i < stringPoolSize; i++) {
			stringPool.add(StringPool.intern(din.readUTF()));
		}
	}

	/** Deserialize the actual data. */
	protected abstract DATA deserializeData(DataInputStream din) throws IOException;

	/** Reads a string from the stream. Supports {@code null} values. */
	protected String readString(DataInputStream din) throws IOException {
		int index = din.readInt();
		// An index of -1 marks a null string; any other index must lie within the pool read
		// earlier.
		if (index == -1) {
			return null;
		}
		return stringPool.get(index);
	}
}
