package org.solmerio.engine.persistence.index.keyed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.jspecify.annotations.Nullable;

/**
 * Describes one key (column) of keyed objects: its type, how to read its value from an object and how to order
 * objects by it.
 */
public final class ValueDescriber<T> {

	/** The type of the values. */
	private final EKeyedObjectType type;

	/** Reads the value of an object. */
	private final Function<T, @Nullable Object> valueAccessor;

	/** Orders objects by the value. */
	private final Comparator<T> comparator;

	private ValueDescriber(EKeyedObjectType type, Function<T, @Nullable Object> valueAccessor, Comparator<T> comparator) {
		this.type = type;
		this.valueAccessor = valueAccessor;
		this.comparator = comparator;
	}

	/** Describes a scalar value, ordered by its comparable value. */
	public static <T> ValueDescriber<T> forValue(EKeyedObjectType type, Function<T, ?> accessor) {
		return forValue(type, accessor, valueComparator(type, accessor));
	}

	/** Describes a scalar value with the given order. */
	public static <T> ValueDescriber<T> forValue(EKeyedObjectType type, Function<T, ?> accessor,
			Comparator<T> comparator) {
		return new ValueDescriber<>(type, accessor::apply, comparator);
	}

	/** Describes a list value, ordered by its sorted elements. */
	public static <T> ValueDescriber<T> forCollectionElements(EKeyedObjectType type,
			Function<T, ? extends @Nullable Collection<String>> accessor) {
		return forCollectionElements(type, accessor, listElementsComparator(type, accessor));
	}

	/** Describes a list value with the given order. */
	public static <T> ValueDescriber<T> forCollectionElements(EKeyedObjectType type,
			Function<T, ? extends @Nullable Collection<String>> accessor, Comparator<T> comparator) {
		return new ValueDescriber<>(type, accessor::apply, comparator);
	}

	/** Describes a map value with the given order. */
	public static <T> ValueDescriber<T> forMapElements(EKeyedObjectType type,
			Function<T, ? extends @Nullable Map<String, ?>> accessor, Comparator<T> comparator) {
		return new ValueDescriber<>(type, accessor::apply, comparator);
	}

	/**
	 * Returns the order of objects by the comparable values of the accessed value: numerically for numbers,
	 * ignoring case otherwise; objects without value come last.
	 */
	public static <T> Comparator<T> valueComparator(EKeyedObjectType type, Function<T, ?> accessor) {
		return (first, second) -> compareValueLists(type, KeyedObjectValues.getComparableValues(type, accessor.apply(first)),
				KeyedObjectValues.getComparableValues(type, accessor.apply(second)));
	}

	/** Returns the order of objects by the sorted elements of the accessed lists; objects without elements come last. */
	public static <T> Comparator<T> listElementsComparator(EKeyedObjectType type,
			Function<T, ? extends @Nullable Collection<String>> accessor) {
		return (first, second) -> compareValueLists(type, sortedElements(accessor.apply(first)),
				sortedElements(accessor.apply(second)));
	}

	/** Returns the sorted non-null elements. */
	private static List<String> sortedElements(@Nullable Collection<String> elements) {
		List<String> result = new ArrayList<>();
		if (elements != null) {
			elements.stream().filter(element -> element != null).forEach(result::add);
		}
		result.sort(String.CASE_INSENSITIVE_ORDER);
		return result;
	}

	/** Compares lists of comparable values element by element; empty lists come last. */
	private static int compareValueLists(EKeyedObjectType type, List<String> first, List<String> second) {
		if (first.isEmpty() || second.isEmpty()) {
			return Boolean.compare(first.isEmpty(), second.isEmpty());
		}
		for (int i = 0; i < Math.min(first.size(), second.size()); i++) {
			int result = compareValues(type, first.get(i), second.get(i));
			if (result != 0) {
				return result;
			}
		}
		return Integer.compare(first.size(), second.size());
	}

	/** Compares two comparable values of the type: numbers numerically (if both parse), texts ignoring case. */
	public static int compareValues(EKeyedObjectType type, String first, String second) {
		if (type.getElementType() == EKeyedObjectType.NUMBER) {
			Double firstNumber = parseNumber(first);
			Double secondNumber = parseNumber(second);
			if (firstNumber != null && secondNumber != null) {
				return Double.compare(firstNumber, secondNumber);
			}
		}
		return String.CASE_INSENSITIVE_ORDER.compare(first, second);
	}

	/** Returns the number of the text, or {@code null} if it is none. */
	public static @Nullable Double parseNumber(String text) {
		try {
			return Double.valueOf(text.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** Returns the type of the values. */
	public EKeyedObjectType getType() {
		return type;
	}

	/** Returns the accessor of the value. */
	public Function<T, @Nullable Object> getValueAccessor() {
		return valueAccessor;
	}

	/** Returns the order of objects by the value. */
	public Comparator<T> getComparator() {
		return comparator;
	}
}
