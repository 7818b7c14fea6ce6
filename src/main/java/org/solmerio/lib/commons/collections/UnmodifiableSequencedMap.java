package org.solmerio.lib.commons.collections;

import java.io.Serial;
import java.util.Map;
import java.util.SequencedMap;

/**
 * A read-only view of a sequenced map (e.g. a {@link java.util.LinkedHashMap}), keeping its order.
 *
 * @param <K>
 *            type of the keys
 * @param <V>
 *            type of the values
 */
public class UnmodifiableSequencedMap<K, V> extends UnmodifiableMap<K, V> implements SequencedMap<K, V> {

	@Serial
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public UnmodifiableSequencedMap(SequencedMap<K, V> map) {
		super(map);
	}

	/** {@inheritDoc} */
	@Override
	public UnmodifiableSequencedMap<K, V> reversed() {
		return new UnmodifiableSequencedMap<>(((SequencedMap<K, V>) map).reversed());
	}

	/** Not supported. */
	@Override
	public Map.Entry<K, V> pollFirstEntry() {
		throw new UnsupportedOperationException();
	}

	/** Not supported. */
	@Override
	public Map.Entry<K, V> pollLastEntry() {
		throw new UnsupportedOperationException();
	}
}
