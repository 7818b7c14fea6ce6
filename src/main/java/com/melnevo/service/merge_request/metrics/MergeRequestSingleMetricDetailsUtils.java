package com.melnevo.service.merge_request.metrics;

import com.melnevo.index.findings.calculation.NonCodeBinarySizeElementFindingsRetriever.NonCodeLinkContent;
import com.melnevo.index.metrics.assessment.context.PartitionUpdateType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.shared.EMetricProperty;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.UnmodifiableMap;

/**
 * Computes the per-element changes of one metric between two sets of metric directory entries (start and end of a
 * merge request or time range).
 */
public final class MergeRequestSingleMetricDetailsUtils {

	/** Values whose absolute value is below this are treated as zero. */
	private static final double EPSILON = 1e-9;

	private MergeRequestSingleMetricDetailsUtils() {
		// utility class
	}

	/**
	 * Computes the change of the metric at {@code metricIndex} for every element of the given entries.
	 *
	 * @param startPathToContent    Link contents of non-code start entries, used to recognize moved elements.
	 * @param endPathToContent      Link contents of non-code end entries, used to recognize moved elements.
	 * @param hideRefactoredEntries Whether an element that disappeared from one path and appeared under another one
	 *                              is reported once, as {@link EChangeType#MOVE} under its new path, instead of as
	 *                              deletion plus addition. Elements are matched by their link content (non-code
	 *                              elements) or, if unambiguous, by their element name.
	 * @param filterUnchangedEntries Whether elements whose value did not change are left out.
	 * @param showDeletedEntries    Whether deleted elements are included. An element only counts as deleted if its
	 *                              start value differs from the metric's default value.
	 * @param partitionUpdateType   The update state of the metric's partition; if the baseline is incomplete, no
	 *                              element counts as deleted, as missing start values do not mean deletion.
	 * @return the changes by uniform path, ordered by path.
	 */
	public static UnmodifiableMap<String, DeltaEntry> computeDeltasByUniformPath(
			List<MetricDirectoryEntry> startEntries, List<MetricDirectoryEntry> endEntries,
			Map<String, NonCodeLinkContent> startPathToContent, Map<String, NonCodeLinkContent> endPathToContent,
			int metricIndex, MetricDirectorySchema schema, boolean hideRefactoredEntries,
			boolean filterUnchangedEntries, boolean showDeletedEntries, PartitionUpdateType partitionUpdateType) {
		double defaultValue = getDefaultValue(schema, metricIndex);
		Map<String, MetricDirectoryEntry> startByPath = byPath(startEntries);
		Map<String, MetricDirectoryEntry> endByPath = byPath(endEntries);

		Map<String, DeltaEntry> result = new TreeMap<>();
		List<String> addedPaths = new ArrayList<>();
		for (Map.Entry<String, MetricDirectoryEntry> endEntry : endByPath.entrySet()) {
			double endValue = getAsDouble(endEntry.getValue(), metricIndex, schema);
			MetricDirectoryEntry startEntry = startByPath.get(endEntry.getKey());
			if (startEntry == null) {
				addedPaths.add(endEntry.getKey());
				result.put(endEntry.getKey(), DeltaEntry.of(defaultValue, endValue, EChangeType.ADD));
				continue;
			}
			double startValue = getAsDouble(startEntry, metricIndex, schema);
			EChangeType change = isZero(endValue - startValue) ? EChangeType.UNCHANGED : EChangeType.MODIFY;
			result.put(endEntry.getKey(), DeltaEntry.of(startValue, endValue, change));
		}

		Map<String, Double> deletedStartValues = new LinkedHashMap<>();
		if (partitionUpdateType != PartitionUpdateType.BASELINE_INCOMPLETE) {
			for (Map.Entry<String, MetricDirectoryEntry> startEntry : startByPath.entrySet()) {
				if (endByPath.containsKey(startEntry.getKey())
						|| startEntry.getValue().getValueWithoutNullAssert(metricIndex) == null) {
					continue;
				}
				double startValue = getAsDouble(startEntry.getValue(), metricIndex, schema);
				if (!isZero(startValue - defaultValue)) {
					deletedStartValues.put(startEntry.getKey(), startValue);
				}
			}
		}

		if (hideRefactoredEntries) {
			resolveMoves(addedPaths, deletedStartValues, startPathToContent, endPathToContent, result);
		}

		if (showDeletedEntries) {
			deletedStartValues.forEach((path, startValue) -> result.put(path,
					DeltaEntry.of(startValue, defaultValue, EChangeType.DELETE)));
		}

		if (filterUnchangedEntries) {
			result.values().removeIf(entry -> entry.change() == EChangeType.UNCHANGED
					|| (entry.change() == EChangeType.MOVE && isZero(entry.delta())));
		}
		return CollectionUtils.asUnmodifiable(result);
	}

	/**
	 * Replaces added entries that match a deleted entry by {@link EChangeType#MOVE} entries and removes the matched
	 * entries from the deleted ones.
	 */
	private static void resolveMoves(List<String> addedPaths, Map<String, Double> deletedStartValues,
			Map<String, NonCodeLinkContent> startPathToContent, Map<String, NonCodeLinkContent> endPathToContent,
			Map<String, DeltaEntry> result) {
		List<String> unmatchedAdded = new ArrayList<>();
		for (String addedPath : addedPaths) {
			String formerPath = findDeletedWithSameLink(endPathToContent.get(addedPath), deletedStartValues,
					startPathToContent);
			if (formerPath == null) {
				unmatchedAdded.add(addedPath);
			} else {
				markAsMove(addedPath, formerPath, deletedStartValues, result);
			}
		}

		Map<String, List<String>> addedByName = groupByElementName(unmatchedAdded);
		Map<String, List<String>> deletedByName = groupByElementName(new ArrayList<>(deletedStartValues.keySet()));
		addedByName.forEach((name, added) -> {
			List<String> deleted = deletedByName.get(name);
			// Only unambiguous name matches count as move.
			if (added.size() == 1 && deleted != null && deleted.size() == 1) {
				markAsMove(added.getFirst(), deleted.getFirst(), deletedStartValues, result);
			}
		});
	}

	/** Returns a deleted path whose link points to the same file as the given link, or {@code null}. */
	private static @Nullable String findDeletedWithSameLink(@Nullable NonCodeLinkContent link,
			Map<String, Double> deletedStartValues, Map<String, NonCodeLinkContent> startPathToContent) {
		if (link == null || link.file() == null) {
			return null;
		}
		for (String deletedPath : deletedStartValues.keySet()) {
			NonCodeLinkContent deletedLink = startPathToContent.get(deletedPath);
			if (deletedLink != null && Objects.equals(deletedLink.file(), link.file())) {
				return deletedPath;
			}
		}
		return null;
	}

	private static void markAsMove(String newPath, String formerPath, Map<String, Double> deletedStartValues,
			Map<String, DeltaEntry> result) {
		double startValue = deletedStartValues.remove(formerPath);
		double endValue = result.get(newPath).endValue();
		result.put(newPath, new DeltaEntry(startValue, endValue, endValue - startValue, EChangeType.MOVE, formerPath));
	}

	private static Map<String, List<String>> groupByElementName(List<String> paths) {
		Map<String, List<String>> result = new HashMap<>();
		for (String path : paths) {
			result.computeIfAbsent(getElementName(path), name -> new ArrayList<>()).add(path);
		}
		return result;
	}

	private static String getElementName(String path) {
		String stripped = stripTrailingSlash(path);
		return stripped.substring(stripped.lastIndexOf('/') + 1);
	}

	private static String stripTrailingSlash(String path) {
		if (path.endsWith("/")) {
			return path.substring(0, path.length() - 1);
		}
		return path;
	}

	private static Map<String, MetricDirectoryEntry> byPath(List<MetricDirectoryEntry> entries) {
		Map<String, MetricDirectoryEntry> result = new TreeMap<>();
		for (MetricDirectoryEntry entry : entries) {
			result.put(entry.getUniformPath(), entry);
		}
		return result;
	}

	/**
	 * Returns the metric value of the entry as number. Numbers are returned as they are, assessments as their number
	 * of red and yellow rated units, counter sets as their total; missing values as the metric's default value.
	 */
	public static double getAsDouble(MetricDirectoryEntry entry, int metricIndex, MetricDirectorySchema schema) {
		Object value = entry.getValueWithoutNullAssert(metricIndex);
		if (value == null) {
			return getDefaultValue(schema, metricIndex);
		}
		return toDouble(value);
	}

	/** Returns the default value (the value of elements without a value) of the metric as number. */
	public static double getDefaultValue(MetricDirectorySchema schema, int metricIndex) {
		Object defaultValue = schema.getEntry(metricIndex).getValueType().getDefaultValue();
		if (defaultValue == null) {
			return 0;
		}
		return toDouble(defaultValue);
	}

	private static double toDouble(Object value) {
		if (value instanceof Number number) {
			return number.doubleValue();
		}
		if (value instanceof Assessment assessment) {
			return assessment.getColorFrequency(ETrafficLightColor.RED)
					+ assessment.getColorFrequency(ETrafficLightColor.YELLOW);
		}
		if (value instanceof CounterSet<?> counterSet) {
			return counterSet.getTotal();
		}
		return 0;
	}

	/** Returns whether the value is (numerically) zero. */
	public static boolean isZero(double value) {
		return Math.abs(value) < EPSILON;
	}

	/**
	 * Returns the trend color of the change: {@link EMetricTrendColor#POSITIVE} if it improves the quality,
	 * {@link EMetricTrendColor#NEGATIVE} if it worsens it. An increase is an improvement only for metrics with
	 * {@link EMetricProperty#LOW_IS_BAD}. Returns {@code null} for unchanged values and quality-neutral metrics.
	 */
	public static @Nullable EMetricTrendColor determineTrendColor(DeltaEntry delta, MetricDirectorySchema schema,
			int metricIndex) {
		if (isZero(delta.delta()) || schema.getEntry(metricIndex).hasProperty(EMetricProperty.QUALITY_NEUTRAL)) {
			return null;
		}
		boolean increase = delta.delta() > 0;
		boolean lowIsBad = schema.getEntry(metricIndex).hasProperty(EMetricProperty.LOW_IS_BAD);
		if (increase == lowIsBad) {
			return EMetricTrendColor.POSITIVE;
		}
		return EMetricTrendColor.NEGATIVE;
	}

	/**
	 * Returns the paths of all entries (of both lists) below which no other entry of the lists lies, i.e. the
	 * elements (files) as opposed to their containing directories.
	 */
	public static Set<String> getLeafPaths(List<MetricDirectoryEntry> startEntries,
			List<MetricDirectoryEntry> endEntries) {
		Set<String> allPaths = new HashSet<>();
		startEntries.forEach(entry -> allPaths.add(entry.getUniformPath()));
		endEntries.forEach(entry -> allPaths.add(entry.getUniformPath()));

		Set<String> innerPaths = new HashSet<>();
		for (String path : allPaths) {
			String current = stripTrailingSlash(path);
			int slash = current.lastIndexOf('/');
			while (slash > 0) {
				String ancestor = current.substring(0, slash);
				if (!innerPaths.add(ancestor)) {
					// its ancestors have been added already
					break;
				}
				slash = ancestor.lastIndexOf('/');
			}
		}

		Set<String> leafPaths = new HashSet<>();
		for (String path : allPaths) {
			if (!innerPaths.contains(stripTrailingSlash(path))) {
				leafPaths.add(path);
			}
		}
		return leafPaths;
	}
}
