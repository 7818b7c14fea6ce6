/*
 * Wraps metric values, read from a metric directory entry or given directly, as values that
 * compare themselves with the value of another instance. computeDifference finds no difference
 * when both values print the same. Otherwise it returns a diff entry, which is marked as within
 * the accepted deviation when both values are numbers that are close enough relative to the remote
 * value.
 */
package com.melnevo.index.admin.instance_comparison.util;

import com.melnevo.index.admin.instance_comparison.comparison.InstanceComparisonDiffEntryExamples;
import com.melnevo.index.admin.instance_comparison.comparison.PredefinedImprovedInstanceComparisonDiffEntry;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.IDetailedInstanceComparisonContribution;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.IInstanceComparisonValue;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.InstanceComparisonContributionBase;

import java.util.Objects;
import java.util.Optional;

import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.jspecify.annotations.Nullable;

/** Turns metric values into values compared between two instances. */
public final class MetricValueUtils {

	private MetricValueUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** The comparison value of the metric at the given position of the entry; a missing entry has no value. */
	public static IInstanceComparisonValue getComparisonValueForMetric(String metricName,
			@Nullable MetricDirectoryEntry entry, int index) {
		Object value = null;
		if (entry != null) {
			// A missing entry leaves the value null, which prints as "null".
			value = entry.getValueWithoutNullAssert(index);
		}
		return getComparisonValueForMetric(metricName, value);
	}

	/**
	 * The comparison value of a metric. Numeric values may deviate by the deviation accepted for the metric, all other
	 * values are compared as text.
	 */
	public static IInstanceComparisonValue getComparisonValueForMetric(String metricName, @Nullable Object value) {
		return new MetricComparisonValue(metricName, value);
	}

	/** A metric value compared between two instances. */
	private record MetricComparisonValue(String metricName, @Nullable Object value) implements IInstanceComparisonValue {

		@Override
		public Optional<PredefinedImprovedInstanceComparisonDiffEntry> computeDifference(
				@Nullable IInstanceComparisonValue other, boolean selfIsLocal,
				InstanceComparisonContributionBase.ComparisonContext context) {
			// A value of another kind gives only its human-readable text. A String is never a
			// Number, so the relative tolerance check below cannot apply to it.
			Object otherValue = null;
			if (other instanceof MetricComparisonValue otherMetric) {
				otherValue = otherMetric.value;
			} else if (other != null) {
				otherValue = other.getValueHumanReadable();
			}
			// The diff entry always orders values as local then remote, whichever side this value
			// is.
			Object local = selfIsLocal ? value : otherValue;
			Object remote = selfIsLocal ? otherValue : value;
			// The comparison is on text, so Integer 5 and Long 5 count as equal, but 5 and 5.0 do
			// not ("5" against "5.0"). When there is no other value, a diff entry is always
			// returned, even if this value is null.
			if (other != null && Objects.equals(String.valueOf(local), String.valueOf(remote))) {
				return Optional.empty();
			}
			boolean withinAcceptedDeviation = false;
			if (local instanceof Number localNumber && remote instanceof Number remoteNumber) {
				double difference = Math.abs(localNumber.doubleValue() - remoteNumber.doubleValue());
				// The tolerance is relative to the remote value. With an accepted deviation of
				// 0.01, remote 200 and local 201 give a difference of 1, which is at most 2, so it
				// counts as within. With remote 0, only an exact match qualifies.
				withinAcceptedDeviation = difference <= context.getAcceptedComparisonDeviation(metricName)
						* Math.abs(remoteNumber.doubleValue());
			}
			return Optional.of(PredefinedImprovedInstanceComparisonDiffEntry.fromObject(metricName, local, remote,
					InstanceComparisonDiffEntryExamples.EMPTY, false, withinAcceptedDeviation));
		}

		@Override
		public @Nullable IDetailedInstanceComparisonContribution getDetails() {
			return null;
		}

		@Override
		public String getValueHumanReadable() {
			return String.valueOf(value);
		}
	}
}
