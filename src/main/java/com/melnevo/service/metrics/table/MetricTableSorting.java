package com.melnevo.service.metrics.table;

import com.melnevo.index.metrics.assessment.MetricAssessment;
import org.solmerio.engine.index.resource.utils.EResourceType;
import com.melnevo.index.testgap.ETestGapState;

import java.util.Comparator;
import java.util.List;

import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.assessment.AssessmentUtils;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.CounterSetSorting;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.jspecify.annotations.Nullable;

/**
 * Column-aware ordering for the metric table. Each column is ordered after the shape of the values it carries: enum
 * distributions by their colour (or test-gap bucket) sort order, scalars by their natural order.
 */
final class MetricTableSorting {

	/**
	 * Assessment columns compare colour distributions using the shared assessment sort order
	 * across all traffic light colours.
	 */
	private static final Comparator<CounterSet<Object>> ASSESSMENT_COMPARATOR = CounterSetSorting.comparator(
			ETrafficLightColor.values(), AssessmentUtils.ASSESSMENT_SORT_ORDER);

	/**
	 * Counter set columns are always treated as test-gap distributions.
	 */
	private static final Comparator<CounterSet<Object>> TEST_GAP_COMPARATOR = CounterSetSorting.comparator(
			ETestGapState.values(), ETestGapState.TESTGAP_SORT_ORDER);

	/**
	 * Missing scalar values sort before all present values. Null entries, by contrast, sort last
	 * through the outer comparator.
	 */
	private static final Comparator<Comparable<Object>> METRIC_VALUE_COMPARATOR = Comparator.nullsFirst(
			Comparator.naturalOrder());

	/**
	 * Builds a comparator that orders entries by the value of the metric column {@code sortByField}, falling back to
	 * resource type and path when the field is absent from {@code metricsToConsider}. Null entries sort last.
	 */
	static Comparator<MetricTableService.MetricTableEntry> comparatorFor(List<String> metricsToConsider,
			String sortByField) {
		// A sort field that is not among the displayed metrics falls back to the resource type and
		// path order instead of failing.
		int fieldIndex = metricsToConsider.indexOf(sortByField);
		if (fieldIndex == -1) {
			return resourceTypeAndPathComparator();
		}

		return Comparator.nullsLast((MetricTableService.MetricTableEntry entry1,
				MetricTableService.MetricTableEntry entry2) -> {
			// Both entries must carry metrics in the order of metricsToConsider, since the column
			// is looked up by its index in that list.
			MetricAssessment metric1 = entry1.metrics.get(fieldIndex);
			MetricAssessment metric2 = entry2.metrics.get(fieldIndex);

			// The value type of the first entry's schema decides how the column is compared; both
			// entries are expected to share that schema entry.
			return switch (metric1.getSchemaEntry().getValueType()) {
				case ASSESSMENT -> ASSESSMENT_COMPARATOR.compare(distributionOf(metric1),
						distributionOf(metric2));
				case COUNTER_SET -> TEST_GAP_COMPARATOR.compare(distributionOf(metric1), distributionOf(metric2));
				default -> compareValuesOf(metric1, metric2);
			};
		});
	}

	/**
	 * Extracts the {@link CounterSet} behind a counted metric value, which is either an {@link Assessment} or a
	 * {@link CounterSet}.
	 */
	private static @Nullable CounterSet<Object> distributionOf(MetricAssessment metric) {
		return switch (metric.getValue()) {
			case null -> null;
			case Assessment assessment -> asObjectKeyedCounterSet(assessment.toCounterSet());
			case CounterSet<?> counterSet -> asObjectKeyedCounterSet(counterSet);
			// Any other value type fails loudly rather than producing an arbitrary order.
			default -> throw new IllegalArgumentException(
					"The value of metric " + metric.getMetricName() + " is a " + metric.getValue()
							.getClass().getSimpleName() + ", which cannot be ordered. Handle this!");
		};
	}

	// Widens the key type so that the counter set can be passed to the shared comparators.
	@SuppressWarnings("unchecked")
	private static CounterSet<Object> asObjectKeyedCounterSet(CounterSet<?> counterSet) {
		return (CounterSet<Object>) counterSet;
	}

	private static int compareValuesOf(MetricAssessment metric1, MetricAssessment metric2) {
		Comparable<Object> value1 = comparableValueOf(metric1);
		Comparable<Object> value2 = comparableValueOf(metric2);

		// Natural ordering across different classes would fail or be meaningless, so mixed value
		// types in one column are rejected with an explicit error.
		if (value1 != null && value2 != null && value1.getClass() != value2.getClass()) {
			throw new IllegalArgumentException("Metric " + metric1.getMetricName() + " holds both a " + value1.getClass()
					.getSimpleName() + " and a " + value2.getClass()
					.getSimpleName() + ", which cannot be ordered against each other. Handle this!");
		}

		return METRIC_VALUE_COMPARATOR.compare(value1, value2);
	}

	/**
	 * Extracts the scalar behind a single metric value. {@link Comparable} values are ordered by their natural order.
	 */
	@SuppressWarnings("unchecked")
	private static @Nullable Comparable<Object> comparableValueOf(MetricAssessment metric) {
		return switch (metric.getValue()) {
			case null -> null;
			case Comparable<?> comparable -> (Comparable<Object>) comparable;
			default -> throw new IllegalArgumentException("The value of metric " + metric.getMetricName() + " is a "
					+ metric.getValue().getClass().getSimpleName() + ", which cannot be ordered. Handle this!");
		};
	}

	private static Comparator<MetricTableService.MetricTableEntry> resourceTypeAndPathComparator() {
		// Reversing the enum's natural order puts later constants, expected to be containers,
		// before files; entries with a null type go last, and ties are broken by relative path.
		Comparator<EResourceType> containersFirst = Comparator.<EResourceType>naturalOrder().reversed();
		Comparator<MetricTableService.MetricTableEntry> byResourceTypeThenPath = Comparator
				.<MetricTableService.MetricTableEntry, EResourceType> comparing(TableEntryBase::getResourceType, Comparator.nullsLast(containersFirst))
				.thenComparing(TableEntryBase::getRelativePath);
		return Comparator.nullsLast(byResourceTypeThenPath);
	}

	private MetricTableSorting() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
