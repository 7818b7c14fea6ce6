/*
 * Computes one portfolio cell for a code metric at an entry's path, comparing the value at the end
 * commit with the value at the baseline commit. computeCell first looks for a threshold matching
 * the metric's display name and path. If it finds one, the assessment is evaluated through
 * MetricAssessmentComputation. Otherwise the metric is looked up in the public schema, and a
 * default assessment is built whose trend this class computes itself. Both paths read directory
 * entries through the entry's ProjectMetricAccess, so reads are cached per project, and for
 * size-weighted metrics the cell also carries source lines of code at end and baseline.
 */
package com.melnevo.service.portfolio.calc.handler;

import com.melnevo.core.analysis.configuration.index.model.EMetricSchemaSource;
import com.melnevo.core.analysis.configuration.index.model.EvaluatedMetricThreshold;
import com.melnevo.core.analysis.configuration.index.model.MetricThresholdIdentifier;
import com.melnevo.core.concurrency.IParallelTaskExecutor;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.EMetricProperty;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.engine.index.shared.EMetricValueType;
import com.melnevo.service.metrics.assessment.MetricAssessmentComputation;
import com.melnevo.index.metrics.assessment.ETrend;
import com.melnevo.index.metrics.assessment.MetricAssessment;
import com.melnevo.index.metrics.assessment.context.MetricDataRetriever;
import com.melnevo.index.metrics.assessment.context.MetricEvaluationContext;
import com.melnevo.index.metrics.threshold.MetricThresholdEvaluator;
import com.melnevo.index.metrics.threshold.MetricThresholdSelectionUtils;
import com.melnevo.index.portfolio.DataCell;
import com.melnevo.index.portfolio.EPortfolioCellType;
import com.melnevo.index.portfolio.ICellResult;
import com.melnevo.index.portfolio.NotAvailableCell;
import com.melnevo.index.portfolio.metrics.code.CodeMetricCellValue;
import com.melnevo.index.portfolio.metrics.code.CodeMetricSource;
import com.melnevo.service.metrics.table.MetricTableServiceUtils;
import com.melnevo.service.portfolio.calc.ECalculationMode;
import com.melnevo.service.portfolio.calc.IPortfolioSummaryAggregator;
import com.melnevo.service.portfolio.calc.ProjectMetricAccess;
import com.melnevo.service.portfolio.calc.ResolvedPortfolioEntry;

import java.util.List;
import java.util.Optional;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.jspecify.annotations.Nullable;

public class CodeMetricCellHandler implements IPortfolioSummaryAggregator<CodeMetricSource, CodeMetricCellValue> {

	/**
	 * Metric whose end and baseline values are added to the cell only when the assessed metric is
	 * size-weighted.
	 */
	private static final String SOURCE_LINES_OF_CODE = "Source Lines of Code";

	@Override
	public Class<CodeMetricSource> sourceClass() {
		return CodeMetricSource.class;
	}

	@Override
	public ECalculationMode mode() {
		return ECalculationMode.PRECOMPUTED;
	}

	@Override
	public ICellResult<CodeMetricCellValue> computeCell(CodeMetricSource source, ResolvedPortfolioEntry entry)
			throws StorageException {
		ProjectMetricAccess metricAccess = entry.metricAccess();
		// A null configuration name yields the evaluator cached under the empty name.
		MetricThresholdEvaluator thresholdEvaluator = metricAccess.getThresholdEvaluator(entry.thresholdConfigurationName());
		String uniformPath = entry.uniformPath().toString();
		// Both options read stored data at a fixed commit: the end option gives the current value,
		// the baseline option gives the value to compare against.
		HistoryAccessOption endOption = HistoryAccessOption.readCommit(entry.endCommit());
		HistoryAccessOption baselineOption = HistoryAccessOption.readCommit(entry.baselineCommit());

		// A matching threshold takes precedence; the schema lookup below only runs when none
		// matches.
		Optional<MetricThresholdIdentifier> thresholdMatch = MetricThresholdSelectionUtils
				.findBestMatchingThresholdByDisplayName(thresholdEvaluator.getThresholdConfiguration(), source.metricName(),
						entry.uniformPath());
		if (thresholdMatch.isPresent()) {
			return computeWithThreshold(source.cellType(), uniformPath, endOption, baselineOption, thresholdEvaluator,
					thresholdMatch.get(), metricAccess);
		}

		MetricDirectorySchema analysisProfileSchema = metricAccess.getPublicMetricSchema(entry.uniformPath().getType());
		// The position is looked up by the source's metric name, but the name passed on is taken
		// from the schema entry at that position.
		int position = analysisProfileSchema.getValuePosition(source.metricName());
		if (position == MetricDirectorySchema.NOT_AVAILABLE_VALUE_POSITION) {
			// Raw cast, because NotAvailableCell is not typed with CodeMetricCellValue.
			return (ICellResult) new NotAvailableCell(source.cellType());
		}
		MetricDirectorySchemaEntry canonicalEntry = analysisProfileSchema.getEntry(position);
		return computeWithoutThreshold(source.cellType(), uniformPath, endOption, baselineOption, canonicalEntry.getName(),
				metricAccess);
	}

	/**
	 * Evaluates a matched threshold via {@link MetricAssessmentComputation}. If no assessment is available in the
	 * project, a {@link NotAvailableCell} is returned.
	 */
	private static ICellResult<CodeMetricCellValue> computeWithThreshold(EPortfolioCellType cellType, String uniformPath,
			HistoryAccessOption endOption, HistoryAccessOption baselineOption, MetricThresholdEvaluator thresholdEvaluator,
			MetricThresholdIdentifier thresholdIdentifier, ProjectMetricAccess metricAccess) throws StorageException {
		// Uses a same-thread executor, so the assessment is computed within the calling cell
		// calculation.
		MetricAssessmentComputation assessmentComputation = new MetricAssessmentComputation(thresholdEvaluator,
				metricAccess.getDataRetrieverFactory(), metricAccess.getStorageInfo().getProjectStorageSystem(),
				IParallelTaskExecutor.sameThread());

		// Assessments not available in the project are filtered out here, so they end in the
		// not-available cell below.
		Optional<MetricAssessment> assessment = MetricTableServiceUtils
				.getMetricAssessmentByIdentifier(uniformPath, endOption, baselineOption, thresholdIdentifier,
						assessmentComputation)
				.filter(MetricAssessment::isAvailableInProject);
		if (assessment.isEmpty()) {
			return (ICellResult) new NotAvailableCell(cellType);
		}

		MetricDirectorySchemaEntry schemaEntry = assessment.get().getSchemaEntry();
		// Non-numeric metrics get a cell with no baseline value and no size values.
		if (schemaEntry.getValueType() != EMetricValueType.NUMERIC) {
			return new DataCell<>(new CodeMetricCellValue(assessment.get(), null, null, null));
		}

		EvaluatedMetricThreshold threshold = assessment.get().getMetricThreshold();
		// The threshold metric may live in a schema source other than the threshold path names, so derive the data
		// source from the threshold's own metric schema source.
		String thresholdPath = new MetricEvaluationContext(uniformPath, metricAccess.getDataRetrieverFactory())
				.getThresholdPath(threshold);
		// The baseline value is read at the threshold path; for metrics that are not size-weighted
		// it is the only value added besides the assessment.
		ThresholdEntry baselineEntry = readThresholdEntry(metricAccess, threshold, thresholdPath, baselineOption);
		Double baselineValue = baselineEntry.valueOf(threshold.getMetricName());

		if (!CodeMetricSummaryAggregation.isSizeWeightedMetric(schemaEntry)) {
			return new DataCell<>(new CodeMetricCellValue(assessment.get(), baselineValue, null, null));
		}

		// The end entry is read only for size-weighted metrics and only its lines of code are
		// used; the baseline lines of code come from the entry already read.
		ThresholdEntry endEntry = readThresholdEntry(metricAccess, threshold, thresholdPath, endOption);
		return new DataCell<>(new CodeMetricCellValue(assessment.get(), baselineValue,
				endEntry.valueOf(SOURCE_LINES_OF_CODE), baselineEntry.valueOf(SOURCE_LINES_OF_CODE)));
	}

	/**
	 * Reads the threshold entry from the threshold's metric schema source. If the metric value is missing there and
	 * the schema source determined from the threshold path differs, that source is tried as well; its entry is used
	 * only if it contains the metric value.
	 */
	private static ThresholdEntry readThresholdEntry(ProjectMetricAccess metricAccess, EvaluatedMetricThreshold threshold,
			String thresholdPath, HistoryAccessOption historyAccessOption) throws StorageException {
		// The threshold's own schema source is tried first.
		EMetricSchemaSource thresholdSource = threshold.getMetricSchemaSource();
		ThresholdEntry namedSourceEntry = readThresholdEntryFrom(metricAccess, thresholdSource, thresholdPath,
				historyAccessOption);
		EMetricSchemaSource pathSource = EMetricSchemaSource.determineFromSubPath(thresholdPath);
		// Keeps the first read when it has the metric, or when the path yields the same source, so
		// identical reads are not repeated.
		if (namedSourceEntry.valueOf(threshold.getMetricName()) != null || pathSource == thresholdSource) {
			return namedSourceEntry;
		}
		ThresholdEntry pathSourceEntry = readThresholdEntryFrom(metricAccess, pathSource, thresholdPath,
				historyAccessOption);
		// Example: the threshold names source A, the path yields source B, and A lacks the metric;
		// the B entry is used if it has the value, otherwise the A entry is returned anyway.
		return pathSourceEntry.valueOf(threshold.getMetricName()) != null ? pathSourceEntry : namedSourceEntry;
	}

	private static ThresholdEntry readThresholdEntryFrom(ProjectMetricAccess metricAccess,
			EMetricSchemaSource schemaSource, String thresholdPath, HistoryAccessOption historyAccessOption)
			throws StorageException {
		// The schema comes from the same source's retrieval strategy, so value positions are
		// looked up in the layout that matches the entry.
		MetricDataRetriever retriever = metricAccess.getDataRetrieverFactory().get(schemaSource);
		MetricDirectoryEntry entry = metricAccess.getDirectoryEntry(schemaSource, thresholdPath, historyAccessOption)
				.orElse(null);
		return new ThresholdEntry(retriever.getMetricRetrievalStrategy().getMetricDirectorySchema(), entry);
	}

	private static ICellResult<CodeMetricCellValue> computeWithoutThreshold(EPortfolioCellType cellType, String uniformPath,
			HistoryAccessOption endOption, HistoryAccessOption baselineOption, String canonicalMetricName,
			ProjectMetricAccess metricAccess) throws StorageException {
		// Without a threshold, the data source is derived from the path alone.
		EMetricSchemaSource pathSource = EMetricSchemaSource.determineFromSubPath(uniformPath);
		MetricDataRetriever retriever = metricAccess.getDataRetrieverFactory().get(pathSource);
		MetricDirectorySchema strategySchema = retriever.getMetricRetrievalStrategy().getMetricDirectorySchema();

		MetricDirectoryEntry currentEntry = metricAccess.getDirectoryEntry(pathSource, uniformPath, endOption)
				.orElse(null);
		// The assessment is built from the end entry only; its trend is replaced below using the
		// baseline.
		MetricAssessment baseAssessment = MetricTableServiceUtils
				.getDefaultMetricAssessment(uniformPath, strategySchema, canonicalMetricName, currentEntry);
		if (!baseAssessment.isAvailableInProject()) {
			return (ICellResult) new NotAvailableCell(cellType);
		}
		MetricDirectorySchemaEntry schemaEntry = baseAssessment.getSchemaEntry();

		MetricDirectoryEntry baselineEntry = null;
		// The baseline is read only for numeric current values; otherwise baselineValue stays null
		// and the trend becomes NA.
		if (baseAssessment.getValue() instanceof Number) {
			baselineEntry = metricAccess.getDirectoryEntry(pathSource, uniformPath, baselineOption).orElse(null);
		}

		Double baselineValue = metricValueOf(strategySchema, baselineEntry, canonicalMetricName);
		ETrend trend = computeTrend(schemaEntry, baseAssessment.getValue(), baselineValue);

		// Copies every field of the base assessment except the trend.
		MetricAssessment assessmentWithTrend = new MetricAssessment(schemaEntry, baseAssessment.getValue(), trend,
				baseAssessment.getRating(), baseAssessment.getBaselineRating(), baseAssessment.getTrendDelta(),
				baseAssessment.isAvailableInProject(), baseAssessment.getMetricThreshold());

		if (!CodeMetricSummaryAggregation.isSizeWeightedMetric(schemaEntry)) {
			return new DataCell<>(new CodeMetricCellValue(assessmentWithTrend, baselineValue, null, null));
		}
		return new DataCell<>(new CodeMetricCellValue(assessmentWithTrend, baselineValue,
				metricValueOf(strategySchema, currentEntry, SOURCE_LINES_OF_CODE),
				metricValueOf(strategySchema, baselineEntry, SOURCE_LINES_OF_CODE)));
	}

	/**
	 * For LOW_IS_BAD metrics the current value is compared against the baseline, otherwise the
	 * operands are swapped, so a given sign means the same direction of change in quality. For
	 * example, current 5 against baseline 3 gives 1 for a LOW_IS_BAD metric and -1 otherwise. A
	 * null or non-numeric value on either side yields NA.
	 */
	private static ETrend computeTrend(MetricDirectorySchemaEntry schemaEntry, @Nullable Object currentRawValue,
			@Nullable Object baselineRawValue) {
		if (currentRawValue instanceof Number current && baselineRawValue instanceof Number baseline) {
			int comparison;
			if (schemaEntry.hasProperty(EMetricProperty.LOW_IS_BAD)) {
				comparison = Double.compare(current.doubleValue(), baseline.doubleValue());
			} else {
				comparison = Double.compare(baseline.doubleValue(), current.doubleValue());
			}
			return ETrend.fromValueComparison(comparison);
		}
		return ETrend.NA;
	}

	/**
	 * Returns null for a missing entry, a name absent from the schema, or a non-numeric value; any
	 * Number is widened to double.
	 */
	private static @Nullable Double metricValueOf(MetricDirectorySchema schema, @Nullable MetricDirectoryEntry entry,
			String metricName) {
		if (entry == null) {
			return null;
		}
		int position = schema.getValuePosition(metricName);
		if (position == -1) {
			return null;
		}
		// With a null default, an unset value fails the instanceof check and ends in the null
		// result.
		if (entry.getValueOrDefault(position, null) instanceof Number number) {
			return number.doubleValue();
		}
		return null;
	}

	@Override
	public ICellResult<CodeMetricCellValue> computeSummaryCell(CodeMetricSource source, List<CodeMetricCellValue> values) {
		return CodeMetricSummaryAggregation.aggregateToSummaryCell(source, values);
	}

	/** A schema paired with the directory entry read for one threshold evaluation step. */
	private record ThresholdEntry(MetricDirectorySchema schema, @Nullable MetricDirectoryEntry entry) {

		/**
		 * Returns null when the entry is missing, so callers use a non-null result to test that
		 * the metric is present.
		 */
		private @Nullable Double valueOf(String metricName) {
			return metricValueOf(schema, entry, metricName);
		}
	}

}
