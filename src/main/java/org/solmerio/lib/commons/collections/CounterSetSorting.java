package org.solmerio.lib.commons.collections;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Comparators for {@link CounterSet}s that represent distributions over a fixed set of keys. */
public final class CounterSetSorting {

	private CounterSetSorting() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Returns a comparator of distributions over the given keys. Two counter sets are compared by the share
	 * (count relative to the sum of the counts of all keys) of each key, taking the keys in the given order;
	 * the first key whose shares differ decides, the smaller share comes first. Empty distributions come
	 * first.
	 */
	public static <E> Comparator<CounterSet<Object>> comparator(E[] keys, List<? extends E> sortOrder) {
		return (set1, set2) -> {
			double total1 = sum(set1, keys);
			double total2 = sum(set2, keys);
			if (total1 == 0 || total2 == 0) {
				return Double.compare(total1, total2);
			}
			for (E key : sortOrder) {
				int result = Double.compare(set1.getValue(key) / total1, set2.getValue(key) / total2);
				if (result != 0) {
					return result;
				}
			}
			return 0;
		};
	}

	/** Like {@link #comparator(Object[], List)}, with the keys ordered by the given comparator. */
	public static <E> Comparator<CounterSet<Object>> comparator(E[] keys, Comparator<? super E> sortOrder) {
		E[] sorted = keys.clone();
		Arrays.sort(sorted, sortOrder);
		return comparator(keys, Arrays.asList(sorted));
	}

	private static double sum(CounterSet<Object> set, Object[] keys) {
		double sum = 0;
		for (Object key : keys) {
			sum += set.getValue(key);
		}
		return sum;
	}
}
