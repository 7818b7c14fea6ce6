package org.solmerio.engine.persistence.index.keyed;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/** Converts raw values of keyed objects into the strings that queries compare. */
public final class KeyedObjectValues {

	private KeyedObjectValues() {
		// utility class
	}

	/**
	 * Returns the comparable strings of the raw value: the elements of collections, the values of maps and the value
	 * itself otherwise (nulls are dropped). Numeric dates become date strings, numbers their plain decimal form.
	 */
	public static List<String> getComparableValues(EKeyedObjectType type, @Nullable Object value) {
		List<String> result = new ArrayList<>();
		if (value instanceof Collection<?> collection) {
			for (Object element : collection) {
				addComparableValue(type.getElementType(), element, result);
			}
		} else if (value instanceof Map<?, ?> map) {
			for (Object element : map.values()) {
				addComparableValue(type.getElementType(), element, result);
			}
		} else {
			addComparableValue(type.getElementType(), value, result);
		}
		return result;
	}

	/** Adds the comparable string of the single value, if it is not null. */
	private static void addComparableValue(EKeyedObjectType type, @Nullable Object value, List<String> result) {
		if (value == null) {
			return;
		}
		if (type == EKeyedObjectType.DATE && value instanceof Number number) {
			result.add(EKeyedObjectType.timestampToDateString(number.longValue()));
		} else if (value instanceof Date date) {
			result.add(EKeyedObjectType.timestampToDateString(date.getTime()));
		} else if (value instanceof Double || value instanceof Float) {
			result.add(BigDecimal.valueOf(((Number) value).doubleValue()).stripTrailingZeros().toPlainString());
		} else if (value instanceof Enum<?> enumValue) {
			result.add(enumValue.name());
		} else {
			result.add(value.toString());
		}
	}
}
