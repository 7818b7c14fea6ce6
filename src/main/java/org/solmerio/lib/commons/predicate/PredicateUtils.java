package org.solmerio.lib.commons.predicate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Utility methods for predicates. */
public final class PredicateUtils {

	private PredicateUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns the elements of the collection that the predicate accepts, in iteration order. */
	public static <T> List<T> obtainContained(Collection<? extends T> elements, Predicate<? super T> predicate) {
		List<T> result = new ArrayList<>();
		for (T element : elements) {
			if (predicate.test(element)) {
				result.add(element);
			}
		}
		return result;
	}
}
