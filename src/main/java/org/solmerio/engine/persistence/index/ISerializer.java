package org.solmerio.engine.persistence.index;

import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.IStorageAbbreviator;
import org.solmerio.engine.persistence.store.util.StorageAbbreviation;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.function.FunctionWithException;
import org.solmerio.lib.commons.string.StringUtils;

/** Converts values of type T to a serialized form S and back. */
public interface ISerializer<T, S> {

	/** Serializes the value. */
	S serialize(T value) throws StorageException;

	/** Deserializes the value. */
	T deserialize(S serialized) throws StorageException;

	/** Returns a serializer that applies this serializer and then the given one. */
	default <U> ISerializer<T, U> andThen(ISerializer<S, U> next) {
		ISerializer<T, S> first = this;
		return of(value -> next.serialize(first.serialize(value)), serialized -> first.deserialize(next.deserialize(
				serialized)));
	}

	/**
	 * Returns the serializer made of the two conversions; exceptions other than {@link StorageException} are wrapped
	 * into one.
	 */
	static <T, S> ISerializer<T, S> of(FunctionWithException<? super T, ? extends S, ? extends Exception> serializer,
			FunctionWithException<? super S, ? extends T, ? extends Exception> deserializer) {
		return new ISerializer<>() {
			@Override
			public S serialize(T value) throws StorageException {
				return apply(serializer, value);
			}

			@Override
			public T deserialize(S serialized) throws StorageException {
				return apply(deserializer, serialized);
			}
		};
	}

	/** Applies the conversion, wrapping exceptions into {@link StorageException}s. */
	private static <A, B> B apply(FunctionWithException<? super A, ? extends B, ? extends Exception> conversion,
			A value) throws StorageException {
		try {
			return conversion.apply(value);
		} catch (Exception e) {
			if (e instanceof StorageException storageException) {
				throw storageException;
			}
			throw new StorageException("Conversion of stored value failed: " + e.getMessage(), e);
		}
	}

	/** Returns the serializer that does not change values. */
	static <T> ISerializer<T, T> identity() {
		return of(value -> value, serialized -> serialized);
	}

	/** Serializes strings as UTF-8. */
	static ISerializer<String, byte[]> forString() {
		return of(StringUtils::stringToBytes, StringUtils::bytesToString);
	}

	/** Serializes longs in 8 bytes. */
	static ISerializer<Long, byte[]> forLong() {
		return of(value -> ByteBuffer.allocate(8).putLong(value).array(), bytes -> ByteBuffer.wrap(bytes).getLong());
	}

	/** Serializes integers in 4 bytes. */
	static ISerializer<Integer, byte[]> forInteger() {
		return of(value -> ByteBuffer.allocate(4).putInt(value).array(), bytes -> ByteBuffer.wrap(bytes).getInt());
	}

	/** Serializes booleans in one byte. */
	static ISerializer<Boolean, byte[]> forBoolean() {
		return of(value -> new byte[] { (byte) (value ? 1 : 0) }, bytes -> bytes[0] != 0);
	}

	/** Serializes UUIDs in 16 bytes. */
	static ISerializer<UUID, byte[]> forUUID() {
		return of(value -> ByteBuffer.allocate(16).putLong(value.getMostSignificantBits())
				.putLong(value.getLeastSignificantBits()).array(), bytes -> {
					ByteBuffer buffer = ByteBuffer.wrap(bytes);
					return new UUID(buffer.getLong(), buffer.getLong());
				});
	}

	/** Serializes values with Java serialization. */
	static <T> ISerializer<T, byte[]> forSerializable() {
		return of(StorageUtils::serialize, StorageUtils::deserialize);
	}

	/** Serializes enum constants by their ordinal (4 bytes). */
	static <E extends Enum<E>> ISerializer<E, byte[]> forEnumOrdinal(Class<E> enumClass) {
		return of(value -> ByteBuffer.allocate(4).putInt(value.ordinal()).array(),
				bytes -> enumClass.getEnumConstants()[ByteBuffer.wrap(bytes).getInt()]);
	}

	/** Serializes strings as the abbreviations of the abbreviator. */
	static ISerializer<String, byte[]> forAbbreviatedString(IStorageAbbreviator abbreviator) {
		return of(value -> abbreviator.abbreviate(value).toByteArray(),
				bytes -> abbreviator.unabbreviate(StorageAbbreviation.readFromStart(bytes)));
	}

	/** Serializes sets: the number of elements, then each serialized element with its length. */
	static <E> ISerializer<Set<E>, byte[]> forSet(ISerializer<E, byte[]> elementSerializer) {
		return of(set -> {
			byte[][] elements = new byte[set.size()][];
			int length = 4;
			int i = 0;
			for (E element : set) {
				elements[i] = elementSerializer.serialize(element);
				length += 4 + elements[i++].length;
			}
			ByteBuffer buffer = ByteBuffer.allocate(length).putInt(elements.length);
			for (byte[] element : elements) {
				buffer.putInt(element.length).put(element);
			}
			return buffer.array();
		}, bytes -> {
			ByteBuffer buffer = ByteBuffer.wrap(bytes);
			int count = buffer.getInt();
			Set<E> set = new HashSet<>();
			for (int i = 0; i < count; i++) {
				byte[] element = new byte[buffer.getInt()];
				buffer.get(element);
				set.add(elementSerializer.deserialize(element));
			}
			return set;
		});
	}
}
