package org.solmerio.engine.persistence.store.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/** Utility methods for working with stores and for converting stored values. */
public final class StorageUtils {

	/** Type tags of {@link #serializeCompactObject(Serializable)}. */
	private static final byte COMPACT_SERIALIZED = 0, COMPACT_DOUBLE = 1, COMPACT_LONG = 2, COMPACT_INTEGER = 3,
			COMPACT_STRING = 4;

	private StorageUtils() {
		// static utility
	}

	/** Serializes the object with Java serialization; {@code null} is serialized as well. */
	public static byte[] serialize(@Nullable Object object) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(object);
		} catch (IOException e) {
			throw new IllegalArgumentException("Could not serialize " + object + ": " + e.getMessage(), e);
		}
		return bytes.toByteArray();
	}

	/**
	 * Deserializes a value written by {@link #serialize(Object)}, using the class loader of the current thread if it
	 * knows the classes. Returns {@code null} for a {@code null} value.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T deserialize(byte @Nullable [] value) throws StorageException {
		if (value == null) {
			return null;
		}
		try (ObjectInputStream in = new ContextClassLoaderObjectInputStream(new ByteArrayInputStream(value))) {
			return (T) in.readObject();
		} catch (IOException | ClassNotFoundException | ClassCastException e) {
			throw new StorageException("Could not deserialize stored value: " + e.getMessage(), e);
		}
	}

	/** Deserializes all values (keeping {@code null}s). */
	public static <T> List<T> deserializeValues(List<byte @Nullable []> values) throws StorageException {
		List<T> result = new ArrayList<>(values.size());
		for (byte[] value : values) {
			result.add(deserialize(value));
		}
		return result;
	}

	/** Deserializes a stored list of strings; returns an empty list for {@code null}. */
	public static ArrayList<String> deserializeStringList(byte @Nullable [] value) throws StorageException {
		if (value == null) {
			return new ArrayList<>();
		}
		return deserialize(value);
	}

	/**
	 * Serializes numbers and strings compactly (a type tag and the raw value) and all other objects with Java
	 * serialization.
	 */
	public static byte[] serializeCompactObject(@Nullable Serializable object) {
		if (object instanceof Double number) {
			return ByteBuffer.allocate(9).put(COMPACT_DOUBLE).putDouble(number).array();
		}
		if (object instanceof Long number) {
			return ByteBuffer.allocate(9).put(COMPACT_LONG).putLong(number).array();
		}
		if (object instanceof Integer number) {
			return ByteBuffer.allocate(5).put(COMPACT_INTEGER).putInt(number).array();
		}
		if (object instanceof String string) {
			byte[] bytes = string.getBytes(StandardCharsets.UTF_8);
			return ByteBuffer.allocate(bytes.length + 1).put(COMPACT_STRING).put(bytes).array();
		}
		byte[] serialized = serialize(object);
		return ByteBuffer.allocate(serialized.length + 1).put(COMPACT_SERIALIZED).put(serialized).array();
	}

	/** Deserializes a value written by {@link #serializeCompactObject(Serializable)}. */
	@SuppressWarnings("unchecked")
	public static <T> T deserializeCompactObject(byte[] value) throws StorageException {
		ByteBuffer buffer = ByteBuffer.wrap(value, 1, value.length - 1);
		return (T) switch (value[0]) {
			case COMPACT_DOUBLE -> buffer.getDouble();
			case COMPACT_LONG -> buffer.getLong();
			case COMPACT_INTEGER -> buffer.getInt();
			case COMPACT_STRING -> new String(value, 1, value.length - 1, StandardCharsets.UTF_8);
			default -> deserialize(Arrays.copyOfRange(value, 1, value.length));
		};
	}

	/**
	 * Returns the smallest key that is greater than all keys starting with the prefix, or {@code null} if there is none
	 * (the prefix is empty or consists of 0xFF bytes only).
	 */
	public static byte @Nullable [] generatePrefixEndKey(byte[] prefix) {
		for (int i = prefix.length - 1; i >= 0; i--) {
			if (prefix[i] != (byte) 0xFF) {
				byte[] end = Arrays.copyOf(prefix, i + 1);
				end[i]++;
				return end;
			}
		}
		return null;
	}

	/** Removes all entries of the store. */
	public static void clearStore(IStore store) throws StorageException {
		store.removeByPrefix(new byte[0]);
	}

	/** Copies all entries of the source store into the target store. */
	public static void copyStore(IStore source, IStore target) throws StorageException {
		copyStore(source, target, new byte[0]);
	}

	/** Copies all entries of the source store whose keys start with the prefix into the target store. */
	public static void copyStore(IStore source, IStore target, byte[] prefix) throws StorageException {
		PairList<byte[], byte[]> entries = listKeysAndValues(source, prefix);
		target.put(entries);
	}

	/** Returns all keys of the store. */
	public static List<byte[]> listKeys(IStore store) throws StorageException {
		return listKeysStartingWith(new byte[0], store);
	}

	/** Returns all keys of the store that start with the prefix. */
	public static List<byte[]> listKeysStartingWith(byte[] prefix, IStore store) throws StorageException {
		List<byte[]> keys = new ArrayList<>();
		store.scanKeys(prefix, (key, value) -> {
			synchronized (keys) {
				keys.add(key);
			}
		});
		return keys;
	}

	/** Returns all keys of the store that start with the prefix. */
	public static List<byte[]> listKeysStartingWith(String prefix, IStore store) throws StorageException {
		return listKeysStartingWith(StringUtils.stringToBytes(prefix), store);
	}

	/** Returns all keys of the store as strings. */
	public static List<String> listStringKeys(IStore store) throws StorageException {
		List<String> keys = new ArrayList<>();
		for (byte[] key : listKeys(store)) {
			keys.add(StringUtils.bytesToString(key));
		}
		return keys;
	}

	/** Returns all entries of the store with the keys as strings. */
	public static PairList<String, byte[]> listStringKeysAndValues(IStore store) throws StorageException {
		return listKeysAndValues(store, new byte[0]).mapFirst(StringUtils::bytesToString);
	}

	/** Returns all entries of the store whose keys start with the prefix. */
	private static PairList<byte[], byte[]> listKeysAndValues(IStore store, byte[] prefix) throws StorageException {
		PairList<byte[], byte[]> entries = new PairList<>();
		store.scan(prefix, (key, value) -> {
			synchronized (entries) {
				entries.add(key, value);
			}
		});
		return entries;
	}

	/** Removes all entries with keys from the begin key (inclusive) to the end key (exclusive). */
	public static void deleteRange(IStore store, byte[] beginKey, byte[] endKey) throws StorageException {
		deleteRange(store, beginKey, endKey, key -> true);
	}

	/**
	 * Removes all entries with keys from the begin key (inclusive) to the end key (exclusive) that the filter accepts.
	 */
	public static void deleteRange(IStore store, byte[] beginKey, byte[] endKey, Predicate<byte[]> keyFilter)
			throws StorageException {
		List<byte[]> keys = new ArrayList<>();
		store.scanKeys(beginKey, endKey, (key, value) -> {
			if (keyFilter.test(key)) {
				synchronized (keys) {
					keys.add(key);
				}
			}
		});
		store.remove(keys);
	}

	/**
	 * Writes all entries of the store to the stream (key and value, each preceded by its length; the end is marked by
	 * a length of -1) and returns their number.
	 */
	public static int exportStore(IStore store, DataOutputStream out) throws StorageException, IOException {
		PairList<byte[], byte[]> entries = listKeysAndValues(store, new byte[0]);
		for (int i = 0; i < entries.size(); i++) {
			writeBytes(out, entries.getFirst(i));
			writeBytes(out, entries.getSecond(i));
		}
		out.writeInt(-1);
		return entries.size();
	}

	/** Writes the length of the bytes and the bytes. */
	private static void writeBytes(DataOutputStream out, byte[] bytes) throws IOException {
		out.writeInt(bytes.length);
		out.write(bytes);
	}

	/** Reads entries written by {@link #exportStore(IStore, DataOutputStream)} into the store; returns their number. */
	public static int importStore(IStore store, DataInputStream in) throws StorageException, IOException {
		PairList<byte[], byte[]> entries = new PairList<>();
		while (true) {
			int keyLength;
			try {
				keyLength = in.readInt();
			} catch (EOFException e) {
				break;
			}
			if (keyLength < 0) {
				break;
			}
			byte[] key = new byte[keyLength];
			in.readFully(key);
			byte[] value = new byte[in.readInt()];
			in.readFully(value);
			entries.add(key, value);
		}
		store.put(entries);
		return entries.size();
	}

	/** Object input stream that resolves classes with the context class loader if possible. */
	private static class ContextClassLoaderObjectInputStream extends ObjectInputStream {

		/** Constructor. */
		ContextClassLoaderObjectInputStream(ByteArrayInputStream in) throws IOException {
			super(in);
		}

		@Override
		protected Class<?> resolveClass(ObjectStreamClass description) throws IOException, ClassNotFoundException {
			ClassLoader loader = Thread.currentThread().getContextClassLoader();
			if (loader != null) {
				try {
					return Class.forName(description.getName(), false, loader);
				} catch (ClassNotFoundException e) {
					// fall back to the default resolution below
				}
			}
			return super.resolveClass(description);
		}
	}
}
