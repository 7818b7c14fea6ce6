package org.solmerio.lib.commons.collections;

import java.io.Serial;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import com.fasterxml.jackson.annotation.JsonCreator;

/**
 * A map from keys to sets of values.
 *
 * @param <K>
 *            type of the keys
 * @param <V>
 *            type of the values
 */
public class SetMap<K, V> extends CollectionMap<K, V, Set<V>> {

	@Serial
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public SetMap() {
		super();
	}

	/** Copy constructor. */
	public SetMap(CollectionMap<? extends K, ? extends V, ?> other) {
		addAll(other);
	}

	/** Creates a set map holding the values of the map of collections. */
	@JsonCreator(mode = JsonCreator.Mode.DELEGATING)
	public SetMap(Map<? extends K, ? extends Collection<? extends V>> other) {
		addAll(other);
	}

	/** Returns the inverse map, from each value to the keys whose sets contain it. */
	public SetMap<V, K> invert() {
		SetMap<V, K> result = new SetMap<>();
		forEach((key, values) -> values.forEach(value -> result.add(value, key)));
		return result;
	}

	/** Returns a set map with the keys mapped with the function (merging the sets of equal mapped keys). */
	public <K2> SetMap<K2, V> mapKeys(Function<? super K, ? extends K2> mapper) {
		SetMap<K2, V> result = new SetMap<>();
		forEach((key, values) -> result.addAll(mapper.apply(key), values));
		return result;
	}

	/** {@inheritDoc} */
	@Override
	protected Set<V> createNewCollection() {
		return new HashSet<>();
	}
}
