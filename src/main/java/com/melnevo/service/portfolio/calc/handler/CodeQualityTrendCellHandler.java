/*
 * Builds a per-entry cell that traces source lines of code and findings density over the entry's
 * metric history between baseline and end commit. computeCell accepts only code paths and finds
 * both metrics' positions in the schema at the end commit's timestamp. It then reads the history
 * and hands it to buildSamples, which turns each history entry into a sample, clears boundary
 * samples that lack a metric directory entry, and downsamples. Summary cells are delegated to
 * CodeQualityTrendSummaryAggregation.
 */
package com.melnevo.service.portfolio.calc.handler;

import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.configuration.analyses.MetricNames;
import com.melnevo.index.portfolio.DataCell;
import com.melnevo.index.portfolio.ICellResult;
import com.melnevo.index.portfolio.NotAvailableCell;
import com.melnevo.index.portfolio.code_quality_trend.CodeQualityTrendCellValue;
import com.melnevo.index.portfolio.code_quality_trend.CodeQualityTrendSample;
import com.melnevo.index.portfolio.code_quality_trend.CodeQualityTrendSource;
import com.melnevo.index.resource.retrieval_strategy.IMetricRetrievalStrategy;
import org.solmerio.engine.service.resource.MetricHistoryService;
import org.solmerio.engine.service.shared.data.MetricTrendEntry;
import com.melnevo.service.portfolio.calc.ECalculationMode;
import com.melnevo.service.portfolio.calc.IPortfolioSummaryAggregator;
import com.melnevo.service.portfolio.calc.ResolvedPortfolioEntry;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.uniformpath.CodeUniformPath;
import org.solmerio.lib.commons.uniformpath.IVirtualCodeUniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.Nullable;

/**
 * Computes a {@link CodeQualityTrendCellValue} per entry from the metric history of source lines of code and findings
 * density. Entries that are not code paths resolve to a not-available cell.
 */
public class CodeQualityTrendCellHandler implements IPortfolioSummaryAggregator<CodeQualityTrendSource, CodeQualityTrendCellValue> {

	private static final Logger LOGGER = LogManager.getLogger();

	@Override
	public Class<CodeQualityTrendSource> sourceClass() {
		return CodeQualityTrendSource.class;
	}

	@Override
	public ECalculationMode mode() {
		return ECalculationMode.PRECOMPUTED;
	}

	@Override
	public ICellResult<CodeQualityTrendCellValue> computeCell(CodeQualityTrendSource source,
															  ResolvedPortfolioEntry entry) throws StorageException {
		UniformPath uniformPath = entry.uniformPath();
		// Only concrete and virtual code paths are handled; any other path type yields a
		// not-available cell.
		if (!(uniformPath instanceof CodeUniformPath) && !(uniformPath instanceof IVirtualCodeUniformPath)) {
			return (ICellResult) new NotAvailableCell(source.cellType());
		}

		IMetricRetrievalStrategy strategy =
				entry.metricAccess().getMetricHistoryStrategy(uniformPath.getType());
		// The positions are looked up once in the schema at the end commit's timestamp and then
		// applied to every history entry.
		MetricDirectorySchema schema = strategy.getMetricDirectorySchema(entry.endCommit().getTimestamp());
		int sourceLinesOfCodePosition = schema.getValuePosition("Source Lines of Code");
		int findingsDensityPosition =
				schema.getValuePosition(MetricNames.FINDINGS_DENSITY.getName());
		// A position of -1 means the metric is absent; only when both are absent is the cell
		// unavailable, otherwise the missing column is simply null in every sample.
		if (sourceLinesOfCodePosition == -1 && findingsDensityPosition == -1) {
			return (ICellResult) new NotAvailableCell(source.cellType());
		}

		List<MetricTrendEntry> history = MetricHistoryService.calculateMetricHistoryResult(uniformPath,
				entry.baselineCommit(), entry.endCommit(), strategy);
		LOGGER.debug("Read {} metric history entries for {} in {}.", history.size(), uniformPath, entry.projectId());
		List<CodeQualityTrendSample> samples = buildSamples(history, sourceLinesOfCodePosition,
				findingsDensityPosition, entry, strategy);
		// A history in which no sample carries any value is reported as not available rather than
		// as an empty trend.
		if (samples.stream().noneMatch(CodeQualityTrendSample::hasValue)) {
			return (ICellResult) new NotAvailableCell(source.cellType());
		}
		return new DataCell(new CodeQualityTrendCellValue(samples));
	}

	/**
	 * {@link #setBoundariesWithoutMetricEntryToNull} runs on the full history, before {@link #downsample}.
	 */
	private static List<CodeQualityTrendSample> buildSamples(
			List<MetricTrendEntry> history,
			int sourceLinesOfCodePosition,
			int findingsDensityPosition,
			ResolvedPortfolioEntry entry,
			IMetricRetrievalStrategy strategy) throws StorageException {
		// Each history entry becomes one sample with its timestamp and the two extracted values,
		// in history order.
		ArrayList<CodeQualityTrendSample> samples = CollectionUtils.map(history, historyEntry -> new CodeQualityTrendSample(
				historyEntry.getTimestamp(),
				extractValue(historyEntry.getValue(), sourceLinesOfCodePosition),
				extractValue(historyEntry.getValue(), findingsDensityPosition)));
		setBoundariesWithoutMetricEntryToNull(samples, entry, strategy);
		return downsample(samples);
	}

	private static @Nullable Double extractValue(Object @Nullable [] values, int valuePosition) {
		// A null value array, an absent metric, or an array too short for the position all yield
		// null.
		if (values == null || valuePosition == -1 || valuePosition >= values.length) {
			return null;
		}
		// Non-numeric values, NaN and infinities become null, so for example a stored NaN density
		// leaves a gap instead of a point.
		return values[valuePosition] instanceof Number number && Double.isFinite(number.doubleValue())
				? number.doubleValue() : null;
	}

	/**
	 * Clears the values of the first and last sample if the entry has no metric directory entry at the corresponding
	 * baseline or end commit.
	 */
	private static void setBoundariesWithoutMetricEntryToNull(
			List<CodeQualityTrendSample> samples, ResolvedPortfolioEntry entry, IMetricRetrievalStrategy strategy)
			throws StorageException {
		// An empty history has no boundaries to check.
		if (samples.isEmpty()) {
			return;
		}
		// The first sample is checked against the baseline commit and the last against the end
		// commit; with one sample, both checks apply to it.
		setValuesWithoutMetricEntryToNull(samples, 0, entry, entry.baselineCommit(), strategy);
		setValuesWithoutMetricEntryToNull(samples, samples.size() - 1, entry, entry.endCommit(),
				strategy);
	}

	private static void setValuesWithoutMetricEntryToNull(
			List<CodeQualityTrendSample> samples, int index, ResolvedPortfolioEntry entry,
			CommitDescriptor boundaryCommit, IMetricRetrievalStrategy strategy)
			throws StorageException {
		CodeQualityTrendSample sample = samples.get(index);
		// Samples that are already empty need no storage lookup.
		if (!sample.hasValue()) {
			return;
		}

		// The boundary commit is moved to the sample's own timestamp, so the lookup reads the
		// state at that point in history.
		CommitDescriptor commit = boundaryCommit.cloneWithTimestamp(sample.timestamp());
		if (strategy.hasMetricDirectoryEntry(entry.uniformPath(), HistoryAccessOption.readCommit(commit))) {
			return;
		}
		// The timestamp is kept and both values are cleared, leaving a gap at the boundary.
		samples.set(index, new CodeQualityTrendSample(sample.timestamp(), null, null));
	}

	/**
	 * Reduces the samples to at most 60 by splitting the time span into equally wide buckets. The first sample is
	 * always kept; of every further bucket, the latest sample is kept.
	 */
	@VisibleForTesting
	static List<CodeQualityTrendSample> downsample(List<CodeQualityTrendSample> samples) {
		// Short lists are returned as the same instance, unchanged.
		if (samples.size() <= CodeQualityTrendCellValue.MAX_SAMPLES) {
			return samples;
		}
		long firstTimestamp = samples.getFirst().timestamp();
		long span = samples.getLast().timestamp() - firstTimestamp;
		// If the last timestamp is not after the first, bucketing is impossible, so only the first
		// and last samples are kept.
		if (span <= 0) {
			return List.of(samples.getFirst(), samples.getLast());
		}
		// 59 buckets for the samples after the first, plus the first sample itself.
		int bucketCount = 59;
		List<CodeQualityTrendSample> result = new ArrayList<>(CodeQualityTrendCellValue.MAX_SAMPLES);
		result.add(samples.getFirst());
		int previousBucket = -1;
		for (CodeQualityTrendSample sample : samples.subList(1, samples.size())) {
			// Example: with a span of 1000, a sample 500 after the first lands in bucket
			// 500*59/1000 = 29, and the last sample's bucket of 59 is clamped to 58.
			int bucket = (int) Math.min(bucketCount - 1L, (sample.timestamp() - firstTimestamp) * bucketCount / span);
			// Within a bucket, each later sample replaces the previous one, so the one appearing
			// last in list order is kept.
			if (bucket == previousBucket) {
				result.set(result.size() - 1, sample);
			} else {
				result.add(sample);
				previousBucket = bucket;
			}
		}
		return result;
	}

	@Override
	public ICellResult<CodeQualityTrendCellValue> computeSummaryCell(CodeQualityTrendSource source,
																	 List<CodeQualityTrendCellValue> values) {
		return CodeQualityTrendSummaryAggregation.aggregateToSummaryCell(source, values);
	}

}
