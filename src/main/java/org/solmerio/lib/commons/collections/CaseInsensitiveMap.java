package org.solmerio.lib.commons.collections;

import java.io.Serial;
import java.util.Map;
import java.util.TreeMap;

/**
 * A map from strings whose keys are compared ignoring case. The key spelling of the first put is kept.
 *
 * @param <V>
 *            type of the values
 */
public class CaseInsensitiveMap<V> extends TreeMap<String, V> {

	@Serial
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public CaseInsensitiveMap() {
		super(String.CASE_INSENSITIVE_ORDER);
	}

	/** Creates a map holding the entries of the given map. */
	public CaseInsensitiveMap(Map<String, ? extends V> map) {
		this();
		putAll(map);
	}
}
