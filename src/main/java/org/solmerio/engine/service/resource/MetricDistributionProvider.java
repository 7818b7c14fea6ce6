package org.solmerio.engine.service.resource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import com.melnevo.index.resource.retrieval_strategy.IMetricRetrievalStrategy;
import org.solmerio.engine.service.shared.data.MetricDistributionDelta;
import org.solmerio.engine.service.shared.data.MetricDistributionEntry;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.math.MathUtils;
import org.solmerio.lib.commons.math.Range;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Retrieves, computes and returns the metric distribution for a given uniform path.
 */
public class MetricDistributionProvider {

	/**
	 * The distribution map is a simple map from the upperBound of the bucket to a
	 * map that stores sums of the metric values of all metric directory entries.
	 * 
	 * For example:
	 * 
	 * Xyz.java metric baz: 2.3 metric foo: 3.2
	 * 
	 * Abc.java metric baz: 3 metric foo: 2.5
	 * 
	 * For interval [0,10] (0 is the lower bound and 10 is the upperBound)
	 * 
	 * values = { 0.0 : {} 10 : {{ baz: 5.3, foo: 5.7}} }
	 */
	private TreeMap<Double, Map<Integer, Double>> values = null;
	/**
	 * Holds one running sum per requested metric index; its key set fixes which metrics and in
	 * what order every bucket reports values.
	 */
	private Map<Integer, Double> totals = null;
	/**
	 * Reset to positive infinity by initializeVariablesForCalculation before any use, so a run
	 * with no Double principal value leaves it at positive infinity.
	 */
	double minPrincipalMetricValue = Double.NEGATIVE_INFINITY;
	/**
	 * Reset to negative infinity before any use; with no Double principal value it stays there, so
	 * the min and max calls in the callers fall back to the boundaries.
	 */
	double maxPrincipalMetricValue = Double.POSITIVE_INFINITY;

	/** Returns a distribution for the metric directory entries under given uniform path. */
	public List<MetricDistributionEntry> getMetricDistributionFor(UniformPath uniformPath,
			IMetricRetrievalStrategy metricRetrievalStrategy,
			HistoryAccessOption historyAccessOption,
			int principalMetricIndex,
			List<Integer> metricIndexes,
			List<Double> boundaries) throws StorageException {
		// Fetched into a new mutable list so leaf extraction works on a copy of what the strategy
		// returns.
		List<MetricDirectoryEntry> entries = getMetricDirectoryEntries(uniformPath,
				historyAccessOption,
				metricRetrievalStrategy);

		// Only complete leaves are counted, so a directory and the files under it are not summed
		// twice.
		List<MetricDirectoryEntry> leaves = MetricServiceUtil.extractCompleteLeaves(entries);

		// This call overwrites values, totals and both principal extremes, so the bound
		// computation below must come after it.
		ArrayList<MetricDistributionEntry> metricsDistribution = createMetricDistribution(leaves,
				principalMetricIndex,
				metricIndexes,
				boundaries);

		// The bounds span both the observed principal values and the boundaries. With boundaries
		// [5, 10] and values from 2 to 7, the bounds are [2, 10], which trims the open outer
		// buckets (-inf, 5] and (10, +inf].
		double lowerBound = Math.min(minPrincipalMetricValue, MathUtils.min(boundaries));
		double upperBound = Math.max(maxPrincipalMetricValue, MathUtils.max(boundaries));

		return trimToBounds(metricsDistribution, lowerBound, upperBound);
	}

	/**
	 * Returns the metric distribution including the metric distribution deltas for the metric directory entries under
	 * given uniform path.
	 */
	public MetricDistributionWithDelta getMetricDistributionWithDeltaFor(
			UniformPath uniformPath,
			IMetricRetrievalStrategy metricRetrievalStrategy,
			HistoryAccessOption startHistoryOption,
			HistoryAccessOption endHistoryOption,
			int principalMetricIndex,
			List<Integer> metricIndexes,
			List<Double> boundaries) throws StorageException {
		// Start and end are read from the same path and strategy, so both distributions use the
		// same buckets and deltas can pair entries by position.
		List<MetricDirectoryEntry> startEntries = getMetricDirectoryEntries(uniformPath, startHistoryOption,
				metricRetrievalStrategy);

		List<MetricDirectoryEntry> startLeaves = MetricServiceUtil.extractCompleteLeaves(startEntries);

		List<MetricDirectoryEntry> endEntries = getMetricDirectoryEntries(uniformPath, endHistoryOption,
				metricRetrievalStrategy);

		List<MetricDirectoryEntry> endLeaves = MetricServiceUtil.extractCompleteLeaves(endEntries);

		return createMetricDistributionWithDelta(startLeaves, endLeaves, principalMetricIndex, metricIndexes,
				boundaries);
	}

	private static List<MetricDirectoryEntry> getMetricDirectoryEntries(UniformPath uniformPath,
			HistoryAccessOption historyAccessOption, IMetricRetrievalStrategy metricRetrievalStrategy)
			throws StorageException {
		return new ArrayList<>(metricRetrievalStrategy
				.getMetricDirectoryEntries(Collections.singletonList(uniformPath.toString()), historyAccessOption));
	}

	/**
	 * Creates metric distribution with delta for the metric entries of the given metric directory entries.
	 */
	private MetricDistributionWithDelta createMetricDistributionWithDelta(List<MetricDirectoryEntry> startLeaves,
			List<MetricDirectoryEntry> endLeaves, int principalMetricIndex, List<Integer> metricIndexes,
			List<Double> boundaries) {

		// The extremes from the start run are saved before the end run resets them, so the bounds
		// cover both snapshots.
		ArrayList<MetricDistributionEntry> startMetricDistributions = createMetricDistribution(startLeaves,
				principalMetricIndex,
				metricIndexes,
				boundaries);
		double lowerBound = minPrincipalMetricValue;
		double upperBound = maxPrincipalMetricValue;
		ArrayList<MetricDistributionEntry> endMetricDistributions = createMetricDistribution(endLeaves,
				principalMetricIndex,
				metricIndexes,
				boundaries);

		// Both distributions are trimmed with the same bounds. Their entry lists then stay equal
		// in length and aligned, which calculateMetricDistributionDeltas relies on.
		lowerBound = Math.min(minPrincipalMetricValue, lowerBound);
		lowerBound = Math.min(lowerBound, MathUtils.min(boundaries));
		upperBound = Math.max(maxPrincipalMetricValue, upperBound);
		upperBound = Math.max(upperBound, MathUtils.max(boundaries));

		startMetricDistributions = trimToBounds(startMetricDistributions, lowerBound, upperBound);
		endMetricDistributions = trimToBounds(endMetricDistributions, lowerBound, upperBound);
		ArrayList<MetricDistributionDelta> metricDistributionDeltas = calculateMetricDistributionDeltas(
				startMetricDistributions, endMetricDistributions);

		// The returned distribution is the end snapshot, not the start one.
		return new MetricDistributionWithDelta(metricDistributionDeltas, endMetricDistributions);
	}

	/**
	 * Generates a distribution over the given metric directory entries using the given principal metric and based on
	 * the provided boundaries.
	 * The metric distribution can be thought of as a table where the rows (the metric distribution entries) end up
	 * side-by-side containing the sums of all metric values that fall into that distribution entry.
	 * The metric distribution entry's distribution is defined by the boundaries determining the upper and lower bounds.
	 * One entry is created per boundary, plus one for the range above the largest boundary.
	 */
	private ArrayList<MetricDistributionEntry> createMetricDistribution(List<MetricDirectoryEntry> entries,
			int principalMetricIndex, List<Integer> metricIndexes, List<Double> boundaries) {
		// Yields one entry per distinct boundary plus the (last boundary, +inf] bucket. Duplicate
		// boundaries collapse into one TreeMap key.
		ArrayList<MetricDistributionEntry> result = new ArrayList<>();

		calculateDistributionAndBounds(entries, principalMetricIndex, metricIndexes, boundaries);

		// The first bucket is open below, so values under the smallest boundary still land in it.
		double lowerBoundary = Double.NEGATIVE_INFINITY;
		for (Double d : values.keySet()) {
			double upperBoundary = d;

			// Lower bound is exclusive and upper bound inclusive, matching the ceilingEntry
			// lookup. For boundaries [5, 10], a value of exactly 5 falls in (-inf, 5].
			Range range = new Range(lowerBoundary, false, upperBoundary, true);
			MetricDistributionEntry entry = new MetricDistributionEntry(range);

			Map<Integer, Double> valueMap = values.get(upperBoundary);
			// Iterating totals' key set gives every entry the same value order. Being a
			// LinkedHashMap, that order follows the order of metricIndexes.
			for (Integer metricIndex : totals.keySet()) {
				entry.addValue(valueMap.get(metricIndex));
			}
			result.add(entry);
			lowerBoundary = upperBoundary;
		}
		return result;
	}

	/**
	 * Calculates and saves the values and totals for the given metric indexes contained in the principalMetricIndex's
	 * boundaries for the given metric directory entries. Also, finds the minimum and maximum value for the principal
	 * metric.
	 */
	private void calculateDistributionAndBounds(List<MetricDirectoryEntry> entries, int principalMetricIndex,
			List<Integer> metricIndexes, List<Double> boundaries) {
		// Must run first: it clears state left over from an earlier call on this provider.
		initializeVariablesForCalculation(metricIndexes, boundaries);

		for (MetricDirectoryEntry entry : entries) {
			Object value = entry.getValue(principalMetricIndex);
			// Only Double principal values change the extremes. incrementValuesFor casts
			// unconditionally, so it needs a Double value as well.
			if (value instanceof Double) {
				incrementValuesFor(entry, principalMetricIndex);
				minPrincipalMetricValue = Math.min(minPrincipalMetricValue, (Double) value);
				maxPrincipalMetricValue = Math.max(maxPrincipalMetricValue, (Double) value);
			}
		}
	}

	/**
	 * Initializes the values, totals, minima and maxima for the calculation of the metric distribution.
	 */
	private void initializeVariablesForCalculation(List<Integer> metricIndexes, List<Double> boundaries) {
		values = new TreeMap<>();
		totals = new LinkedHashMap<>();

		minPrincipalMetricValue = Double.POSITIVE_INFINITY;
		maxPrincipalMetricValue = Double.NEGATIVE_INFINITY;

		for (Double boundary : boundaries) {
			HashMap<Integer, Double> valueMap = newValueMap(metricIndexes);
			values.put(boundary, valueMap);
		}
		// A +infinity key makes ceilingEntry find a bucket for every finite value above the
		// largest boundary.
		values.put(Double.POSITIVE_INFINITY, newValueMap(metricIndexes));

		for (Integer index : metricIndexes) {
			totals.put(index, 0.0d);
		}
	}

	/** Initializes a metric value map for the given metric indexes. */
	private static HashMap<Integer, Double> newValueMap(List<Integer> metricIndexes) {
		HashMap<Integer, Double> valueMap = new HashMap<>();
		for (Integer index : metricIndexes) {
			valueMap.put(index, 0d);
		}
		return valueMap;
	}

	/** Adds the metric value of the principal metric index in the given metric directory entry to the values map. */
	private void incrementValuesFor(MetricDirectoryEntry metricEntry, Integer principalMetricIndex) {
		// A null principal value would throw here on unboxing.
		double principalMetricValue = (Double) metricEntry.getValue(principalMetricIndex);

		// ceilingEntry returns the entry with the least key greater than or equal to the given value,
		// i.e. the bucket whose upper boundary includes the principal metric value
		Map<Integer, Double> valueMap = values.ceilingEntry(principalMetricValue).getValue();

		// Each metric is added both to its overall total and to the bucket selected by the
		// principal metric. A metric missing from an entry would fail on unboxing.
		for (Integer metricIndex : totals.keySet()) {
			Double value = (Double) metricEntry.getValue(metricIndex);
			totals.put(metricIndex, value + totals.get(metricIndex));
			valueMap.put(metricIndex, value + valueMap.get(metricIndex));
		}
	}

	/**
	 * For each of the given metric distribution entries computes the metric distribution deltas by comparing the given
	 * metric distributions for same indexes element-wise. A metric distribution delta is a difference between metric
	 * distributions that can be thought of as a table where the rows are the {@link MetricDistributionDelta} and the
	 * columns contain the delta values for the distribution entries with corresponding index.
	 */
	private static ArrayList<MetricDistributionDelta> calculateMetricDistributionDeltas(
			ArrayList<MetricDistributionEntry> startMetricDistributions,
			ArrayList<MetricDistributionEntry> endMetricDistributions) {
		ArrayList<MetricDistributionDelta> result = new ArrayList<>();
		// Pairs entries by index. Both lists must have equal length and aligned ranges, which the
		// shared trim bounds provide.
		for (int i = 0; i < startMetricDistributions.size(); i++) {
			MetricDistributionDelta delta = MetricDistributionDelta
					.createDeltaFor(startMetricDistributions.get(i), endMetricDistributions.get(i));
			result.add(delta);
		}
		return result;
	}

	/**
	 * If necessary, trims the given metric distribution entry's ranges to the bounds specified by the provided
	 * parameters.
	 */
	private static ArrayList<MetricDistributionEntry> trimToBounds(ArrayList<MetricDistributionEntry> entries,
			double lowerBound, double upperBound) {
		// The callers always widen the bounds with the boundaries, so a non-empty boundaries list
		// satisfies this check.
		CCSMAssert.isTrue(lowerBound <= upperBound, "Upper bound must be greater or equal to lower bound.");

		ArrayList<MetricDistributionEntry> result = new ArrayList<>();

		for (MetricDistributionEntry entry : entries) {
			double currentLowerBound = entry.getRange().getLower();
			double currentUpperBound = entry.getRange().getUpper();

			// Buckets wholly outside [lowerBound, upperBound] are dropped. Of the others, only the
			// outermost ones have their infinite end clamped.
			if (currentUpperBound < lowerBound || currentLowerBound > upperBound) {
				// skip
			} else if (currentLowerBound >= lowerBound && currentUpperBound >= upperBound) {
				// This clamps the top bucket, for example (10, +inf] with upperBound 10 becomes
				// (10, 10].
				result.add(resizeEntry(entry, currentLowerBound, upperBound));
			} else if (currentLowerBound <= lowerBound && currentUpperBound <= upperBound) {
				// This clamps the bottom bucket, for example (-inf, 5] with lowerBound 2 becomes
				// (2, 5].
				result.add(resizeEntry(entry, lowerBound, currentUpperBound));
			} else {
				result.add(entry);
			}
		}

		return result;
	}

	/**
	 * Creates a {@link MetricDistributionEntry} with given ranges using the same values as the given metric
	 * distribution entry.
	 */
	private static MetricDistributionEntry resizeEntry(MetricDistributionEntry entry, double upperRangeBound,
			double lowerRangeBound) {
		// Despite their names, the first parameter is the lower end and the second the upper end;
		// the bounds stay lower-exclusive and upper-inclusive.
		Range trimmedRange = new Range(upperRangeBound, false, lowerRangeBound, true);
		MetricDistributionEntry entryWithResizedRange = new MetricDistributionEntry(trimmedRange);
		// The values are copied in their existing order, so the trimmed entry stays aligned with
		// untrimmed ones.
		for (Double value : entry.getValues()) {
			entryWithResizedRange.addValue(value);
		}
		return entryWithResizedRange;
	}

}
