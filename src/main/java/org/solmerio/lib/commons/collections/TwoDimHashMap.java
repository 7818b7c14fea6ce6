package org.solmerio.lib.commons.collections;

import java.io.Serial;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;

import org.jspecify.annotations.Nullable;

/**
 * A map whose values are addressed by two keys.
 *
 * @param <K1>
 *            type of the first keys
 * @param <K2>
 *            type of the second keys
 * @param <V>
 *            type of the values
 */
public class TwoDimHashMap<K1, K2, V> implements Serializable {

	@Serial
	private static final long serialVersionUID = 1L;

	/** The maps of the second keys by first key. */
	private final Map<K1, Map<K2, V>> data = new HashMap<>();

	/** Constructor. */
	public TwoDimHashMap() {
		// empty
	}

	/** Copy constructor. */
	public TwoDimHashMap(TwoDimHashMap<? extends K1, ? extends K2, ? extends V> other) {
		putAll(other);
	}

	/** Stores the value for both keys and returns the value stored before (or {@code null}). */
	public @Nullable V putValue(K1 key1, K2 key2, V value) {
		return data.computeIfAbsent(key1, k -> new HashMap<>()).put(key2, value);
	}

	/** Stores all values of the other map. */
	public void putAll(TwoDimHashMap<? extends K1, ? extends K2, ? extends V> other) {
		for (Map.Entry<? extends K1, ? extends Map<? extends K2, ? extends V>> entry : other.data.entrySet()) {
			data.computeIfAbsent(entry.getKey(), k -> new HashMap<>()).putAll(entry.getValue());
		}
	}

	/** Returns the value for both keys, or {@code null}. */
	public @Nullable V getValue(K1 key1, K2 key2) {
		Map<K2, V> secondMap = data.get(key1);
		if (secondMap == null) {
			return null;
		}
		return secondMap.get(key2);
	}

	/** Returns whether a value is stored for both keys. */
	public boolean containsKey(K1 key1, K2 key2) {
		Map<K2, V> secondMap = data.get(key1);
		return secondMap != null && secondMap.containsKey(key2);
	}

	/** Returns the first keys (a live view). */
	public Set<K1> getFirstKeys() {
		return data.keySet();
	}

	/** Returns the second keys stored for the first key (empty if none). */
	public Set<K2> getSecondKeys(K1 key1) {
		Map<K2, V> secondMap = data.get(key1);
		if (secondMap == null) {
			return Collections.emptySet();
		}
		return secondMap.keySet();
	}

	/** Returns a read-only view of the values by second key stored for the first key, or {@code null}. */
	public @Nullable UnmodifiableMap<K2, V> getSecondMap(K1 key1) {
		Map<K2, V> secondMap = data.get(key1);
		if (secondMap == null) {
			return null;
		}
		return new UnmodifiableMap<>(secondMap);
	}

	/** Returns the values stored for the first key (empty if none). */
	public Collection<V> getValuesByFirstKey(K1 key1) {
		Map<K2, V> secondMap = data.get(key1);
		if (secondMap == null) {
			return Collections.emptyList();
		}
		return new ArrayList<>(secondMap.values());
	}

	/** Returns the value for both keys, first storing the one the function computes if there is none. */
	public V computeIfAbsent(K1 key1, K2 key2, BiFunction<? super K1, ? super K2, ? extends V> function) {
		return data.computeIfAbsent(key1, k -> new HashMap<>()).computeIfAbsent(key2,
				k -> function.apply(key1, key2));
	}

	/** Returns all values. */
	public List<V> getValues() {
		List<V> result = new ArrayList<>();
		for (Map<K2, V> secondMap : data.values()) {
			result.addAll(secondMap.values());
		}
		return result;
	}

	/** Removes the value for both keys and returns it (or {@code null}). */
	public @Nullable V remove(K1 key1, K2 key2) {
		Map<K2, V> secondMap = data.get(key1);
		if (secondMap == null) {
			return null;
		}
		V value = secondMap.remove(key2);
		if (secondMap.isEmpty()) {
			data.remove(key1);
		}
		return value;
	}

	/** Calls the consumer with both keys and the value of each entry. */
	public void forEach(IEntryConsumer<? super K1, ? super K2, ? super V> consumer) {
		data.forEach((key1, secondMap) -> secondMap.forEach((key2, value) -> consumer.accept(key1, key2, value)));
	}

	/** Consumer of an entry's two keys and its value. */
	@FunctionalInterface
	public interface IEntryConsumer<K1, K2, V> {

		/** Consumes one entry. */
		void accept(K1 key1, K2 key2, V value);
	}

	/** Removes all values of the first key. Returns whether there were any. */
	public boolean remove(K1 key1) {
		return data.remove(key1) != null;
	}

	/** Returns the number of values. */
	public int size() {
		int size = 0;
		for (Map<K2, V> secondMap : data.values()) {
			size += secondMap.size();
		}
		return size;
	}

	/** Returns whether no value is stored. */
	public boolean isEmpty() {
		return size() == 0;
	}

	/** Removes all values. */
	public void clear() {
		data.clear();
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(@Nullable Object other) {
		return other instanceof TwoDimHashMap<?, ?, ?> map && data.equals(map.data);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return data.hashCode();
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return data.toString();
	}
}
