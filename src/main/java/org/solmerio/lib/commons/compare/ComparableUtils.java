package org.solmerio.lib.commons.compare;

import java.util.Comparator;
import java.util.function.BinaryOperator;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Utility methods for comparable objects. */
public final class ComparableUtils {

	private ComparableUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns the larger of the values (the first one if equal). */
	public static <T extends Comparable<? super T>> T max(T first, T second) {
		if (first.compareTo(second) >= 0) {
			return first;
		}
		return second;
	}

	/** Returns the smaller of the values (the first one if equal). */
	public static <T extends Comparable<? super T>> T min(T first, T second) {
		if (first.compareTo(second) <= 0) {
			return first;
		}
		return second;
	}

	/** Returns the larger of the values by the comparator (the first one if equal). */
	public static <T> T max(Comparator<? super T> comparator, T first, T second) {
		if (comparator.compare(first, second) >= 0) {
			return first;
		}
		return second;
	}

	/** Returns an operator that returns the larger of two values by the comparator, e.g. for reductions. */
	public static <T> BinaryOperator<T> maxBy(Comparator<? super T> comparator) {
		return (first, second) -> max(comparator, first, second);
	}

	/** Returns an operator that returns the smaller of two values by the comparator, e.g. for reductions. */
	public static <T> BinaryOperator<T> minBy(Comparator<? super T> comparator) {
		return (first, second) -> comparator.compare(first, second) <= 0 ? first : second;
	}
}
