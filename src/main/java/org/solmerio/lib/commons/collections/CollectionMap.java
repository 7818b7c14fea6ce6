package org.solmerio.lib.commons.collections;

import java.io.Serial;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.stream.Stream;

import org.jspecify.annotations.Nullable;

import com.fasterxml.jackson.annotation.JsonValue;

/**
 * A map from keys to collections of values. Collections are created on demand when values are added, and
 * keys whose collection was removed are no longer contained.
 *
 * @param <K>
 *            type of the keys
 * @param <V>
 *            type of the values
 * @param <C>
 *            type of the collections of values
 */
public abstract class CollectionMap<K, V, C extends Collection<V>> implements Serializable, Iterable<Map.Entry<K, C>> {

	@Serial
	private static final long serialVersionUID = 1L;

	/** The underlying map. */
	private final Map<K, C> map;

	/** Constructor with an empty map. */
	protected CollectionMap() {
		this(new LinkedHashMap<>());
	}

	/** Constructor using the given (mutable) map as storage. */
	protected CollectionMap(Map<K, C> map) {
		this.map = map;
	}

	/** Creates a new, empty collection for a key. */
	protected abstract C createNewCollection();

	/** Returns the collection stored for the key, creating it if needed. */
	protected C getOrCreateCollection(K key) {
		return map.computeIfAbsent(key, k -> createNewCollection());
	}

	/** Adds a value to the collection of the key. Returns whether the collection changed. */
	public boolean add(K key, V value) {
		return getOrCreateCollection(key).add(value);
	}

	/** Adds the values to the collection of the key (which is created even if no value is given). */
	public boolean addAll(K key, Collection<? extends V> values) {
		return getOrCreateCollection(key).addAll(values);
	}

	/** Adds all values of the other map. */
	public void addAll(CollectionMap<? extends K, ? extends V, ?> other) {
		for (Map.Entry<? extends K, ? extends Collection<? extends V>> entry : other.map.entrySet()) {
			addAll(entry.getKey(), entry.getValue());
		}
	}

	/** Adds all values of the map of collections. */
	public void addAll(Map<? extends K, ? extends Collection<? extends V>> other) {
		for (Map.Entry<? extends K, ? extends Collection<? extends V>> entry : other.entrySet()) {
			addAll(entry.getKey(), entry.getValue());
		}
	}

	/** Returns the collection of the key, or {@code null} if there is none. */
	public @Nullable C getCollection(K key) {
		return map.get(key);
	}

	/** Returns the collection of the key, or an empty one if there is none. */
	public C getCollectionOrEmpty(K key) {
		C collection = map.get(key);
		if (collection == null) {
			return createNewCollection();
		}
		return collection;
	}

	/** Returns the collection of the key, or the given one if there is none. */
	public C getCollectionOrElse(K key, C other) {
		return map.getOrDefault(key, other);
	}

	/** Returns whether a collection is stored for the key. */
	public boolean containsCollection(K key) {
		return map.containsKey(key);
	}

	/** Returns whether the collection of the key contains the value. */
	public boolean contains(K key, V value) {
		C collection = map.get(key);
		return collection != null && collection.contains(value);
	}

	/** Returns whether any collection contains the value. */
	public boolean containsValue(V value) {
		for (C collection : map.values()) {
			if (collection.contains(value)) {
				return true;
			}
		}
		return false;
	}

	/** Removes the value from the collection of the key. Returns whether it was contained. */
	public boolean remove(K key, V value) {
		C collection = map.get(key);
		return collection != null && collection.remove(value);
	}

	/** Removes the collection of the key and returns it (or {@code null}). */
	public @Nullable C removeCollection(K key) {
		return map.remove(key);
	}

	/** Returns a read-only view of the keys. */
	public UnmodifiableSet<K> getKeys() {
		return new UnmodifiableSet<>(map.keySet());
	}

	/** Returns all values of all collections in one list. */
	public List<V> getValues() {
		List<V> result = new ArrayList<>();
		for (C collection : map.values()) {
			result.addAll(collection);
		}
		return result;
	}

	/** Returns the number of all values of all collections. */
	public int getValueCount() {
		int count = 0;
		for (C collection : map.values()) {
			count += collection.size();
		}
		return count;
	}

	/** Returns the entries of the underlying map (a live view). */
	public Set<Map.Entry<K, C>> entrySet() {
		return map.entrySet();
	}

	/** Iterates the entries of the underlying map. */
	@Override
	public Iterator<Map.Entry<K, C>> iterator() {
		return map.entrySet().iterator();
	}

	/** Returns a stream of all pairs of a key and one of its values. */
	public Stream<Pair<K, V>> stream() {
		return map.entrySet().stream()
				.flatMap(entry -> entry.getValue().stream().map(value -> new Pair<>(entry.getKey(), value)));
	}

	/** Returns a map with the collections of values as arrays of the given element type. */
	@SuppressWarnings("unchecked")
	public Map<K, V[]> collectionsToArrays(Class<V> type) {
		Map<K, V[]> result = new LinkedHashMap<>();
		map.forEach((key, values) -> result.put(key, values.toArray((V[]) Array.newInstance(type, values.size()))));
		return result;
	}

	/** Calls the consumer for each key with its collection. */
	public void forEach(BiConsumer<? super K, ? super C> consumer) {
		map.forEach(consumer);
	}

	/** Returns the number of keys. */
	public int size() {
		return map.size();
	}

	/** Returns whether there are no keys. */
	public boolean isEmpty() {
		return map.isEmpty();
	}

	/** Removes all keys and values. */
	public void clear() {
		map.clear();
	}

	/** Returns the underlying map (a live view). Also used as the JSON representation. */
	@JsonValue
	public Map<K, C> getRaw() {
		return map;
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(@Nullable Object other) {
		return other != null && other.getClass() == getClass() && map.equals(((CollectionMap<?, ?, ?>) other).map);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return map.hashCode();
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return map.toString();
	}
}
