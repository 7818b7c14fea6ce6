/*
 * Writes a MetricDirectoryEntry as a fixed binary sequence and reads it back in the same order.
 * serializeMetricDirectoryEntry turns the entry's path and each child path into int abbreviations
 * using the caller's map. deserializeMetricDirectoryEntry first reads every raw value, then
 * resolves all abbreviations in one abbreviator call before building the entry.
 * writeValues/readValues and writeValue/readValue are mirrored pairs, so any layout change on one
 * side must be made on the other.
 */
package com.melnevo.core.metrics.directory;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageStringAbbreviator;
import org.solmerio.engine.persistence.store.util.StorageUtils;

/**
 * Binary (de)serialization of {@link MetricDirectoryEntry}s for the metric directory indexes. Uniform paths (of the
 * entry and of its children) are stored abbreviated; numbers and strings are stored directly, all other values with
 * compact Java serialization.
 * <p>
 * Format: abbreviated path (int), values, number of children (int), then per child the abbreviated path and its values.
 * Values: count (int), then per value a type tag (byte) and the payload.
 */
public final class MetricsSerializationUtils {

	/**
	 * These tag numbers are stored in the data. Renumbering one makes existing bytes decode as the
	 * wrong kind, so a new value kind needs a new tag handled in both writeValue and readValue.
	 */
	private static final byte NULL_VALUE = 0;
	private static final byte DOUBLE_VALUE = 1;
	private static final byte STRING_VALUE = 2;
	private static final byte LONG_VALUE = 3;
	private static final byte SERIALIZED_VALUE = 4;

	private MetricsSerializationUtils() {
		// static utility
	}

	/**
	 * Writes the entry. The abbreviation map must contain the uniform path of the entry and those of all its children.
	 */
	public static void serializeMetricDirectoryEntry(MetricDirectoryEntry entry, DataOutputStream out,
			Map<String, Integer> abbreviationMap) throws IOException {
		// If the entry path has no abbreviation, the exception is thrown before any byte of this
		// entry is written. A missing child path fails only after the earlier children were
		// already written.
		out.writeInt(abbreviation(entry.getUniformPath(), abbreviationMap));
		writeValues(entry.getValues(), out);
		Map<String, Object[]> children = entry.getChildMetricsMap();
		out.writeInt(children.size());
		for (Map.Entry<String, Object[]> child : children.entrySet()) {
			out.writeInt(abbreviation(child.getKey(), abbreviationMap));
			writeValues(child.getValue(), out);
		}
	}

	/** Reads an entry written by {@link #serializeMetricDirectoryEntry}. */
	public static MetricDirectoryEntry deserializeMetricDirectoryEntry(DataInputStream in,
			StorageStringAbbreviator abbreviator) throws IOException, StorageException {
		int pathAbbreviation = in.readInt();
		Object[] values = readValues(in);
		int childCount = in.readInt();
		List<Integer> childAbbreviations = new ArrayList<>(childCount);
		List<Object[]> childValues = new ArrayList<>(childCount);
		for (int i = 0; i < childCount; i++) {
			childAbbreviations.add(in.readInt());
			childValues.add(readValues(in));
		}

		// The entry path and the child abbreviations go into one set, so a single
		// buildUnabbreviationMap call resolves them all. Duplicates collapse in the set, but the
		// lookups below still use each child's own abbreviation.
		Set<Integer> abbreviations = new HashSet<>(childAbbreviations);
		abbreviations.add(pathAbbreviation);
		Map<Integer, String> paths = abbreviator.buildUnabbreviationMap(abbreviations);
		MetricDirectoryEntry entry = new MetricDirectoryEntry(paths.get(pathAbbreviation), values);
		for (int i = 0; i < childCount; i++) {
			entry.setChildMetrics(paths.get(childAbbreviations.get(i)), childValues.get(i));
		}
		return entry;
	}

	private static int abbreviation(String path, Map<String, Integer> abbreviationMap) throws IOException {
		Integer abbreviation = abbreviationMap.get(path);
		if (abbreviation == null) {
			throw new IOException("No abbreviation for uniform path " + path);
		}
		return abbreviation;
	}

	private static void writeValues(@Nullable Object[] values, DataOutputStream out) throws IOException {
		// A null array is written as length -1, so readValues returns null. An empty array writes
		// 0 and reads back as an empty array, keeping the two cases apart.
		if (values == null) {
			out.writeInt(-1);
			return;
		}
		out.writeInt(values.length);
		for (Object value : values) {
			writeValue(value, out);
		}
	}

	private static @Nullable Object[] readValues(DataInputStream in) throws IOException, StorageException {
		int length = in.readInt();
		if (length < 0) {
			return null;
		}
		Object[] values = new Object[length];
		for (int i = 0; i < length; i++) {
			values[i] = readValue(in);
		}
		return values;
	}

	private static void writeValue(@Nullable Object value, DataOutputStream out) throws IOException {
		if (value == null) {
			out.writeByte(NULL_VALUE);
		} else if (value instanceof Double doubleValue) {
			out.writeByte(DOUBLE_VALUE);
			out.writeDouble(doubleValue);
		} else if (value instanceof Long longValue) {
			out.writeByte(LONG_VALUE);
			out.writeLong(longValue);
		} else if (value instanceof String string) {
			out.writeByte(STRING_VALUE);
			// The length prefix counts UTF-8 bytes, not chars: "é" has length 1 but is written as
			// 2 bytes, and readValue sizes its buffer from this byte count.
			byte[] bytes = string.getBytes(java.nio.charset.StandardCharsets.UTF_8);
			out.writeInt(bytes.length);
			out.write(bytes);
		} else if (value instanceof Serializable serializable) {
			out.writeByte(SERIALIZED_VALUE);
			byte[] bytes = StorageUtils.serializeCompactObject(serializable);
			out.writeInt(bytes.length);
			out.write(bytes);
		} else {
			throw new IOException("Metric value of type " + value.getClass().getName() + " is not serializable");
		}
	}

	private static @Nullable Object readValue(DataInputStream in) throws IOException, StorageException {
		byte type = in.readByte();
		switch (type) {
		case NULL_VALUE:
			return null;
		case DOUBLE_VALUE:
			return in.readDouble();
		case LONG_VALUE:
			return in.readLong();
		case STRING_VALUE: {
			// readFully fills the whole buffer or throws EOFException, so a truncated stream fails
			// here instead of returning a partial string.
			byte[] bytes = new byte[in.readInt()];
			in.readFully(bytes);
			return new String(bytes, java.nio.charset.StandardCharsets.UTF_8);
		}
		case SERIALIZED_VALUE: {
			byte[] bytes = new byte[in.readInt()];
			in.readFully(bytes);
			return StorageUtils.deserializeCompactObject(bytes);
		}
		default:
			// With an unknown tag the payload size cannot be known, so reading stops here rather
			// than misaligning every later value.
			throw new IOException("Unknown metric value type " + type);
		}
	}
}
