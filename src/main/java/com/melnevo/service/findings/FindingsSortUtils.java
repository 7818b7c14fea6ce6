package com.melnevo.service.findings;

import com.melnevo.index.tracking.ExtendedTrackedFinding;
import org.solmerio.engine.service.shared.ESortOrder;
import com.melnevo.service.findings.options.ESortProperty;
import com.melnevo.service.findings.options.FindingSortOptions;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Comparator;
import java.util.List;
import java.util.ListIterator;

import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.string.NumbersAwareStringComparator;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.jspecify.annotations.Nullable;

/**
 * Sorts findings based on {@link ESortProperty standard properties} or {@link ExtendedTrackedFinding#getProperties()
 * property values}. {@link TrackedFinding#BY_LOCATION_AND_ID} is used to break ties.
 * <p>
 * When sorting by finding property values:
 * <ul>
 *     <li>Values that are not {@link Comparable} are treated as missing and placed before all others (in ascending
 *     order).</li>
 *     <li>Numbers are ordered by their numerical value (e.g. -∞ &lt; 0 = 0.0 &lt; Infinity &lt; NaN), regardless of
 *     their number type.</li>
 *     <li>All non-number comparables are placed after the numbers, grouped by class and in natural order within a
 *     class.</li>
 * </ul>
 */
public final class FindingsSortUtils {

	/**
	 * Categories of numbers that have no exact decimal value.
	 * <p>
	 * Declaration order defines the relative ordering of numbers of different categories.
	 */
	private enum ENumberOrderClass {
		/** Used for negative infinity. */
		NEGATIVE_INFINITY,

		/** Used for regular finite numeric values of all types. */
		FINITE,

		/** Used for positive infinity. */
		POSITIVE_INFINITY,

		/** Used for NaN. */
		NOT_A_NUMBER;
	}

	/**
	 * Findings with no comparable value are null here and come first in ascending order; equal
	 * values are ordered by location and ID so the result does not depend on input order.
	 */
	private static final Comparator<FindingWithPropertyValue> BY_PROPERTY_VALUE_AND_LOCATION = Comparator
			.comparing(FindingWithPropertyValue::propertyValue,
					Comparator.nullsFirst(FindingsSortUtils::comparePropertyValues))
			.thenComparing(FindingWithPropertyValue::finding, TrackedFinding.BY_LOCATION_AND_ID);

	/**
	 * Sorts the given list of {@link ExtendedTrackedFinding findings} in place, according to the given sorting
	 * criteria.
	 */
	public static void sortFindings(List<ExtendedTrackedFinding> filteredFindings, FindingSortOptions sortOptions) {
		String sortBy = sortOptions.getSortBy();

		if (StringUtils.isEmpty(sortBy)) {
			// No sort property given: keep the current order.
			return;
		}

		// Names that match an ESortProperty regardless of case use its comparator; any other name
		// is treated as a finding property key.
		ESortProperty standardSortProperty = EnumUtils.valueOfIgnoreCase(ESortProperty.class, sortBy);
		if (standardSortProperty == null) {
			sortByFindingPropertyValue(filteredFindings, sortBy, sortOptions.getSortOrder());
		} else {
			Comparator<ExtendedTrackedFinding> ascendingComparator = standardSortProperty.createComparator()
					.thenComparing(TrackedFinding.BY_LOCATION_AND_ID);
			filteredFindings.sort(sortOptions.getSortOrder().reversedIfDescending(ascendingComparator));
		}
	}

	private static void sortByFindingPropertyValue(List<ExtendedTrackedFinding> findings, String propertyName,
			ESortOrder sortOrder) {
		// Each property value is looked up once per finding instead of on every comparison during
		// the sort.
		List<FindingWithPropertyValue> findingsWithComparableProperties = CollectionUtils.map(findings,
				finding -> new FindingWithPropertyValue(finding, comparablePropertyOf(finding, propertyName)));

		// Reversing covers the whole comparator, so in descending order both the missing values
		// and the location tie-break come last.
		findingsWithComparableProperties.sort(sortOrder.reversedIfDescending(BY_PROPERTY_VALUE_AND_LOCATION));

		replaceWithTheDecoratedFindings(findings, findingsWithComparableProperties);
	}

	private static void replaceWithTheDecoratedFindings(List<ExtendedTrackedFinding> findings,
			List<FindingWithPropertyValue> findingsWithComparableProperties) {

		// The list is overwritten slot by slot rather than cleared and refilled, so list
		// implementations that allow set but not add or remove still work; both lists have the
		// same size because the decorated list is mapped from this one.
		ListIterator<ExtendedTrackedFinding> findingIterator = findings.listIterator();
		for (FindingWithPropertyValue findingWithPropertyValue : findingsWithComparableProperties) {
			findingIterator.next();
			findingIterator.set(findingWithPropertyValue.finding());
		}
	}

	private static @Nullable Object comparablePropertyOf(ExtendedTrackedFinding finding, String propertyName) {
		Object value = finding.getProperties().get(propertyName);
		// A value that is not Comparable is turned into null, so it sorts together with findings
		// that lack the property.
		if (value instanceof Comparable<?>) {
			return value;
		}
		// If not Comparable, then either not set at all (null) or of a problematic type.
		return null;
	}

	/**
	 * Compares two non-null property values. Numbers come before all other values, strings are compared
	 * numbers-aware, and values of different classes are ordered by their class name.
	 */
	@SuppressWarnings("unchecked")
	private static int comparePropertyValues(Object firstValue, Object secondValue) {
		if (firstValue instanceof Number firstNumber && secondValue instanceof Number secondNumber) {
			return compareNumbers(firstNumber, secondNumber);
		}

		if (firstValue instanceof Number) {
			// When only one of the values is a Number, that number goes first.
			return -1;
		}

		if (secondValue instanceof Number) {
			return 1;
		}

		if (firstValue instanceof String firstText && secondValue instanceof String secondText) {
			return NumbersAwareStringComparator.INSTANCE.compare(firstText, secondText);
		}

		// Orders unrelated classes by their class name, so the order holds across all pairs; two
		// classes with the same name from different class loaders would compare as equal here.
		if (firstValue.getClass() != secondValue.getClass()) {
			// Two different non-number comparables have some consistent but arbitrary mutual order.
			return firstValue.getClass().getName().compareTo(secondValue.getClass().getName());
		}

		// Both values now have the same class and are Comparable, so the unchecked cast is used
		// only for a same-class compareTo.
		var firstComparable = (Comparable<Object>) firstValue;
		return firstComparable.compareTo(secondValue);
	}

	/** Compares numbers by their numeric value, considering the known number implementations in Java. */
	private static int compareNumbers(Number firstNumber, Number secondNumber) {
		// Fast path for integral wrapper values.
		if (isIntegralWrapper(firstNumber) && isIntegralWrapper(secondNumber)) {
			// All integral wrapper values fit into a long without loss.
			return Long.compare(firstNumber.longValue(), secondNumber.longValue());
		}

		// Fast path for floating point wrapper values.
		if (isFloatingPointWrapper(firstNumber) && isFloatingPointWrapper(secondNumber)) {
			// Float values convert to double without loss.
			return compareDoubleValues(firstNumber.doubleValue(), secondNumber.doubleValue());
		}

		// Now for the slow path ...

		BigDecimal firstExactValue = exactValueOf(firstNumber);
		// Mixed types such as Long against BigDecimal or Double against BigInteger go through
		// exact decimals, so a large long is not rounded by a double conversion.
		BigDecimal secondExactValue = exactValueOf(secondNumber);
		if (firstExactValue != null && secondExactValue != null) {
			return firstExactValue.compareTo(secondExactValue);
		}

		// At least one value is infinite or NaN: order by category.
		return orderClassOf(firstNumber).compareTo(orderClassOf(secondNumber));
	}

	/**
	 * Compares {@code double} values like {@link Double#compare(double, double)}, but treats {@code 0.0} and
	 * {@code -0.0} as equal.
	 */
	private static int compareDoubleValues(double firstValue, double secondValue) {
		// Catches 0.0 == -0.0, which Double.compare would order as -0.0 < 0.0; NaN never equals
		// itself, so it falls through to Double.compare, which places it after positive infinity.
		if (firstValue == secondValue) {
			return 0;
		}

		return Double.compare(firstValue, secondValue);
	}

	/**
	 * Converts the given number into an exact decimal value.
	 *
	 * @return either a finite decimal value or {@code null} for representing any +/-Infinity or NaN value.
	 */
	private static @Nullable BigDecimal exactValueOf(Number number) {
		if (number instanceof BigDecimal decimalValue) {
			return decimalValue;
		}

		if (number instanceof BigInteger integerValue) {
			return new BigDecimal(integerValue);
		}

		if (isIntegralWrapper(number)) {
			return BigDecimal.valueOf(number.longValue());
		}

		// Any Number type not recognised above is compared by its double value.
		double value = number.doubleValue();
		if (!Double.isFinite(value)) {
			return null;
		}

		// valueOf uses the shortest decimal string of the double, so 0.1 becomes 0.1 and not its
		// longer binary expansion; a Float is widened to double first.
		return BigDecimal.valueOf(value);
	}

	private static ENumberOrderClass orderClassOf(Number number) {
		// A number is FINITE exactly when it has an exact decimal value, so this category agrees
		// with the decimal comparison above; only non-finite doubles reach the checks below.
		if (exactValueOf(number) != null) {
			return ENumberOrderClass.FINITE;
		}
		double value = number.doubleValue();
		if (Double.isNaN(value)) {
			return ENumberOrderClass.NOT_A_NUMBER;
		}

		// By this point the value is infinite and not NaN, so its sign alone picks the category.
		if (value > 0) {
			return ENumberOrderClass.POSITIVE_INFINITY;
		}

		return ENumberOrderClass.NEGATIVE_INFINITY;
	}

	private static boolean isIntegralWrapper(Number number) {
		return number instanceof Long || number instanceof Integer || number instanceof Short || number instanceof Byte;
	}

	private static boolean isFloatingPointWrapper(Number number) {
		return number instanceof Double || number instanceof Float;
	}

	private FindingsSortUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	private record FindingWithPropertyValue(ExtendedTrackedFinding finding, @Nullable Object propertyValue) {
	}
}
