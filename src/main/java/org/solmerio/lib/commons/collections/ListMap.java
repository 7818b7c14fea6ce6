package org.solmerio.lib.commons.collections;

import java.io.Serial;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.annotation.JsonCreator;

import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * A map from keys to lists of values.
 *
 * @param <K>
 *            type of the keys
 * @param <V>
 *            type of the values
 */
public class ListMap<K, V> extends CollectionMap<K, V, List<V>> {

	@Serial
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public ListMap() {
		super();
	}

	/** Copy constructor. */
	public ListMap(CollectionMap<? extends K, ? extends V, ?> other) {
		addAll(other);
	}

	/** Creates a list map holding the values of the map of collections. */
	@JsonCreator(mode = JsonCreator.Mode.DELEGATING)
	public ListMap(Map<? extends K, ? extends Collection<? extends V>> other) {
		addAll(other);
	}

	/** Returns a new, empty list map. */
	public static <K, V> ListMap<K, V> emptyMap() {
		return new ListMap<>();
	}

	/** Returns a list map holding the given values for the key. */
	public static <K, V> ListMap<K, V> of(K key, Collection<? extends V> values) {
		ListMap<K, V> result = new ListMap<>();
		result.addAll(key, values);
		return result;
	}

	/**
	 * Returns a list map of the keys and values given alternately (key, value, key, value, ...), which must be
	 * an even number.
	 */
	@SafeVarargs
	public static <T> ListMap<T, T> of(T... keysAndValues) {
		CCSMAssert.isTrue(keysAndValues.length % 2 == 0, "Keys and values must alternate, but got an odd number");
		ListMap<T, T> result = new ListMap<>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			result.add(keysAndValues[i], keysAndValues[i + 1]);
		}
		return result;
	}

	/** Returns a list map of the pairs whose values are neither null nor empty strings. */
	@SafeVarargs
	public static <K, V> ListMap<K, V> fromNonEmptyPairs(ImmutablePair<? extends K, ? extends V>... pairs) {
		ListMap<K, V> result = new ListMap<>();
		for (ImmutablePair<? extends K, ? extends V> pair : pairs) {
			V value = pair.getSecond();
			if (value != null && !(value instanceof CharSequence sequence && sequence.isEmpty())) {
				result.add(pair.getFirst(), value);
			}
		}
		return result;
	}

	/** {@inheritDoc} */
	@Override
	protected List<V> createNewCollection() {
		return new ArrayList<>();
	}
}
