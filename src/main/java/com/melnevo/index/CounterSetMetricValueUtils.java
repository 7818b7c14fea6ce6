package com.melnevo.index;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Utilities for metric values that are {@link CounterSet}s.
 */
public final class CounterSetMetricValueUtils {

	private CounterSetMetricValueUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Returns the representation of the counter set in the UI: a map from the text of each key to its count, ordered
	 * by the key texts. This is how counter sets are sent to clients as JSON objects.
	 */
	public static Map<String, Integer> toUiCounterSet(CounterSet<?> counterSet) {
		Map<String, Integer> sorted = new TreeMap<>();
		for (Object key : counterSet.getKeys()) {
			sorted.merge(String.valueOf(key), getCount(counterSet, key), Integer::sum);
		}
		return new LinkedHashMap<>(sorted);
	}

	@SuppressWarnings("unchecked")
	private static <E> int getCount(CounterSet<E> counterSet, Object key) {
		return counterSet.getValue((E) key);
	}
}
