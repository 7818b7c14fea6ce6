/*
 * Wraps a map in a view that forwards lookups to it and throws UnsupportedOperationException from
 * each changing call it overrides. Key set, values and entries are handed out through wrapper
 * types instead of directly, and since the map is held by reference, later changes made through it
 * show in all of them.
 */
package org.solmerio.lib.commons.collections;

import java.io.Serial;
import java.io.Serializable;
import java.util.Collections;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;

import org.jspecify.annotations.Nullable;

import com.fasterxml.jackson.annotation.JsonCreator;

/**
 * A read-only view of a map: all changing methods throw {@link UnsupportedOperationException}.
 *
 * @param <K>
 *            type of the keys
 * @param <V>
 *            type of the values
 */
public class UnmodifiableMap<K, V> implements Map<K, V>, Serializable {

	@Serial
	private static final long serialVersionUID = 1L;

	/** The wrapped map. */
	protected final Map<K, V> map;

	/** Constructor. */
	@JsonCreator(mode = JsonCreator.Mode.DELEGATING)
	@SuppressWarnings("unchecked")
	public UnmodifiableMap(Map<? extends K, ? extends V> map) {
		// A null map is rejected up front, so the forwarding methods need no null check.
		if (map == null) {
			throw new IllegalArgumentException("Underlying map may not be null");
		}
		// The unchecked cast only widens the declared types; no method here stores into the map,
		// so every key and value read back came from it.
		this.map = (Map<K, V>) map;
	}

	/** {@inheritDoc} */
	@Override
	public int size() {
		return map.size();
	}

	/** {@inheritDoc} */
	@Override
	public boolean isEmpty() {
		return map.isEmpty();
	}

	/** {@inheritDoc} */
	@Override
	public boolean containsKey(Object key) {
		return map.containsKey(key);
	}

	/** {@inheritDoc} */
	@Override
	public boolean containsValue(Object value) {
		return map.containsValue(value);
	}

	/** {@inheritDoc} */
	@Override
	public V get(Object key) {
		return map.get(key);
	}

	/** {@inheritDoc} */
	@Override
	public UnmodifiableSet<K> keySet() {
		return new UnmodifiableSet<>(map.keySet());
	}

	/** {@inheritDoc} */
	@Override
	public UnmodifiableCollection<V> values() {
		// Values can repeat, so they go through the plain collection view, whose changing methods
		// throw.
		return new UnmodifiableCollection<>(map.values());
	}

	/** {@inheritDoc} */
	@Override
	public UnmodifiableSet<Entry<K, V>> entrySet() {
		// Going through the JDK's unmodifiable map first makes each entry's setValue throw instead
		// of writing into the wrapped map.
		return new UnmodifiableSet<>(Collections.unmodifiableMap(map).entrySet());
	}

	/** Not supported. */
	@Override
	public V put(K key, V value) {
		throw new UnsupportedOperationException();
	}

	/** Not supported. */
	@Override
	public V remove(Object key) {
		throw new UnsupportedOperationException();
	}

	/** Not supported. */
	@Override
	public void putAll(Map<? extends K, ? extends V> m) {
		throw new UnsupportedOperationException();
	}

	/** Not supported. */
	@Override
	public void clear() {
		throw new UnsupportedOperationException();
	}

	/** Not supported. */
	@Override
	public V computeIfAbsent(K key, Function<? super K, ? extends V> mappingFunction) {
		throw new UnsupportedOperationException();
	}

	/** Not supported. */
	@Override
	public V merge(K key, V value, BiFunction<? super V, ? super V, ? extends V> remappingFunction) {
		throw new UnsupportedOperationException();
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(@Nullable Object o) {
		// This uses the same unwrapping as the collection view: two views are equal when their
		// maps are, and any other object is judged by the wrapped map's own equals.
		return o == this || map.equals(o instanceof UnmodifiableMap<?, ?> other ? other.map : o);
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
