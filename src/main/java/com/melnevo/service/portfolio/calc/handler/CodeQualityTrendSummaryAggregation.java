/*
 * Merges several entries' quality trends into one. A single cell is returned as is. For several,
 * it builds up to MAX_SAMPLES evenly spaced timestamps from the earliest first sample to the
 * latest last sample. It indexes each entry's samples by timestamp and, at each timestamp,
 * combines every entry's most recent sample at or before it.
 */
package com.melnevo.service.portfolio.calc.handler;

import com.melnevo.core.metrics.source.MetricAggregationUtils;
import com.melnevo.index.portfolio.DataCell;
import com.melnevo.index.portfolio.ICellResult;
import com.melnevo.index.portfolio.NotAvailableCell;
import com.melnevo.index.portfolio.code_quality_trend.CodeQualityTrendCellValue;
import com.melnevo.index.portfolio.code_quality_trend.CodeQualityTrendSample;
import com.melnevo.index.portfolio.code_quality_trend.CodeQualityTrendSource;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.jspecify.annotations.Nullable;

/**
 * Aggregates the code quality trends of several entries into one trend, sampled at evenly spaced timestamps over the
 * span of all entries.
 */
final class CodeQualityTrendSummaryAggregation {

	static ICellResult<CodeQualityTrendCellValue> aggregateToSummaryCell(
			CodeQualityTrendSource source, List<CodeQualityTrendCellValue> values) {
		// An empty list is rejected by the assertion instead of being handled here.
		CCSMAssert.isFalse(values.isEmpty(),
				"The orchestrator resolves an empty set of cells itself, see IPortfolioSummaryAggregator.");
		if (values.size() == 1) {
			// A single entry's trend is reused unchanged, without resampling.
			return new DataCell(values.getFirst());
		}
		long[] timestamps = buildEvenlySpacedTimestamps(values);
		List<NavigableMap<Long, CodeQualityTrendSample>> samplesByTimestamp =
				CollectionUtils.map(values, value -> indexByTimestamp(value.samples()));
		List<CodeQualityTrendSample> samples = new ArrayList<>(timestamps.length);
		for (long timestamp : timestamps) {
			samples.add(aggregateAt(timestamp, samplesByTimestamp));
		}
		if (samples.stream().noneMatch(CodeQualityTrendSample::hasValue)) {
			return (ICellResult) new NotAvailableCell(source.cellType());
		}
		return new DataCell(new CodeQualityTrendCellValue(samples));
	}

	/**
	 * At most 60 timestamps, evenly spread over the span of all entries.
	 */
	private static long[] buildEvenlySpacedTimestamps(List<CodeQualityTrendCellValue> values) {
		long rangeStart = Long.MAX_VALUE;
		long rangeEnd = Long.MIN_VALUE;
		for (CodeQualityTrendCellValue value : values) {
			// The range is read from each cell's first and last sample, so every cell needs at
			// least one sample and its samples in time order.
			rangeStart = Math.min(rangeStart, value.samples().getFirst().timestamp());
			rangeEnd = Math.max(rangeEnd, value.samples().getLast().timestamp());
		}
		long span = rangeEnd - rangeStart;
		// If all samples share one instant, a single timestamp suffices and the division below is
		// avoided.
		if (span == 0) {
			return new long[]{rangeStart};
		}
		// Limiting the count to span + 1 keeps the timestamps distinct; for example, a span of 3
		// gives 4 timestamps, one per unit.
		int count = (int) Math.min(CodeQualityTrendCellValue.MAX_SAMPLES, span + 1);
		long[] timestamps = new long[count];
		for (int index = 0; index < count; index++) {
			// Example: with span 1000 and count 60, index 1 gives rangeStart + 16 and index 59
			// gives exactly rangeStart + 1000, so both range ends are included.
			timestamps[index] = rangeStart + span * index / (count - 1);
		}
		return timestamps;
	}

	private static NavigableMap<Long, CodeQualityTrendSample> indexByTimestamp(List<CodeQualityTrendSample> samples) {
		NavigableMap<Long, CodeQualityTrendSample> result = new TreeMap<>();
		for (CodeQualityTrendSample sample : samples) {
			// If two samples share a timestamp, the later one in the list wins.
			result.put(sample.timestamp(), sample);
		}
		return result;
	}

	/**
	 * Sums the source lines of code of each entry's most recent sample at or before the given timestamp and averages
	 * their findings densities weighted by source lines of code. Entries without a sample up to the timestamp are
	 * skipped.
	 */
	private static CodeQualityTrendSample aggregateAt(
			long timestamp, List<NavigableMap<Long, CodeQualityTrendSample>> samplesByTimestamp) {
		@Nullable Double summedSourceLinesOfCode = null;
		List<MetricAggregationUtils.SourceLinesOfCodeWeightedValue> weightedDensities = new ArrayList<>(samplesByTimestamp.size());
		for (NavigableMap<Long, CodeQualityTrendSample> entrySamples : samplesByTimestamp) {
			Map.Entry<Long, CodeQualityTrendSample> floor = entrySamples.floorEntry(timestamp);
			// Entries whose history starts after this timestamp contribute nothing here.
			if (floor == null) {
				continue;
			}
			CodeQualityTrendSample sample = floor.getValue();
			@Nullable Double sourceLinesOfCode = sample.sourceLinesOfCode();
			if (sourceLinesOfCode != null) {
				// The sum stays null until some entry supplies source lines of code, so
				// all-missing values give null rather than 0.
				summedSourceLinesOfCode = (summedSourceLinesOfCode == null ? 0 : summedSourceLinesOfCode)
						+ sourceLinesOfCode;
			}
			@Nullable Double findingsDensity = sample.findingsDensity();
			if (findingsDensity != null) {
				// A density is kept even when its source lines of code are null, and the null
				// weight is passed on to the weighted average.
				weightedDensities.add(new MetricAggregationUtils.SourceLinesOfCodeWeightedValue(findingsDensity, sourceLinesOfCode));
			}
		}
		return new CodeQualityTrendSample(timestamp, summedSourceLinesOfCode,
				MetricAggregationUtils.averageWeightedBySourceLinesOfCode(weightedDensities));
	}

	private CodeQualityTrendSummaryAggregation() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
