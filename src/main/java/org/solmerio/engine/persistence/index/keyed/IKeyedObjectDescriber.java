package org.solmerio.engine.persistence.index.keyed;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;

/**
 * Describes keyed objects (e.g. issues or tests) for their history index and queries: their id, their keys
 * (columns), the types and values of the keys and how they are stored.
 */
public interface IKeyedObjectDescriber<T> {

	/** Returns the id of the object. */
	String getId(T object);

	/** Returns the keys the object has values for. */
	List<String> getKeys(T object);

	/** Returns the type of the key. */
	EKeyedObjectType getType(String key);

	/** Returns the accessor of the value of the key. */
	Function<T, @Nullable Object> getValueAccessor(String key);

	/** Returns the order of objects by the value of the key; it also orders objects of subtypes. */
	default <S extends T> Comparator<S> getValueComparator(String key) {
		Comparator<T> comparator = ValueDescriber.valueComparator(getType(key), getValueAccessor(key));
		return comparator::compare;
	}

	/** Returns the keys whose values are not part of the objects themselves but stored separately. */
	default List<String> getUnmanagedKeys() {
		return List.of();
	}

	/**
	 * Adds types of keys that are not known otherwise (e.g. custom fields of an issue tracker).
	 *
	 * @throws UnsupportedOperationException
	 *             if the describer has fixed types
	 */
	default void addFieldTypeMappings(Map<String, EKeyedObjectType> fieldTypeMappings) {
		throw new UnsupportedOperationException(getClass().getName() + " has fixed key types");
	}

	/** Serializes the object for storage. */
	default byte[] serialize(T object) throws StorageException {
		return StorageUtils.serialize(object);
	}

	/** Deserializes a stored object. */
	default T deserialize(byte[] data) throws StorageException {
		return StorageUtils.deserialize(data);
	}
}
