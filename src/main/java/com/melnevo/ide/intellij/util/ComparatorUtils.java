package com.melnevo.ide.intellij.util;

import java.util.Comparator;
import java.util.function.Function;

/** Utilities for comparators. */
public class ComparatorUtils {

	/**
	 * Returns a comparator that compares two objects of the given type by their keys and treats all other pairs as
	 * equal, so it can be chained with comparators for other types.
	 */
	public static <T> Comparator<Object> compareIf(Class<T> type, Function<? super T, String> key,
			Comparator<? super String> keyComparator) {
		return (first, second) -> {
			if (type.isInstance(first) && type.isInstance(second)) {
				return keyComparator.compare(key.apply(type.cast(first)), key.apply(type.cast(second)));
			}
			return 0;
		};
	}
}
