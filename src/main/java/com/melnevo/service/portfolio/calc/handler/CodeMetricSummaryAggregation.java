/*
 * Turns the per-entry code metric cells of a portfolio into one summary cell.
 * aggregateToSummaryCell takes the first cell's schema entry as the reference and returns a
 * not-available cell unless every cell matches it. Otherwise it aggregates the end-commit values
 * and passes the result to assess, which builds a fresh MetricAssessment. The rating uses the
 * cells' threshold only when all cells are rated against an equal one. A trend is computed only
 * for numeric metrics whose cells share one assessment direction. The list must not be empty,
 * since getFirst throws on an empty list.
 */
package com.melnevo.service.portfolio.calc.handler;

import com.melnevo.core.analysis.configuration.index.model.EAssessmentSpecification;
import com.melnevo.core.analysis.configuration.index.model.EvaluatedMetricThreshold;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import com.melnevo.core.metrics.source.MetricAggregationUtils;
import org.solmerio.engine.index.shared.EMetricValueType;
import com.melnevo.index.metrics.assessment.ETrend;
import com.melnevo.index.metrics.assessment.MetricAssessment;
import com.melnevo.index.metrics.assessment.TrendDelta;
import com.melnevo.index.metrics.assessment.computation.IMetricComputation;
import com.melnevo.index.metrics.assessment.computation.MetricComputationBase;
import com.melnevo.index.portfolio.DataCell;
import com.melnevo.index.portfolio.ICellResult;
import com.melnevo.index.portfolio.NotAvailableCell;
import com.melnevo.index.portfolio.metrics.code.CodeMetricCellValue;
import com.melnevo.index.portfolio.metrics.code.CodeMetricSource;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.jspecify.annotations.Nullable;

/**
 * Aggregates the per-entry {@link CodeMetricCellValue}s into a single summary metric value and derives its rating and
 * trend from that aggregated value, rather than from any one entry's assessment.
 */
final class CodeMetricSummaryAggregation {

	/**
	 * Pairs each end of the commit range with how to read a cell's value and source lines of code
	 * at that end, so one aggregation routine serves both the end and the baseline.
	 */
	private enum ERangeEnd {
		END_COMMIT(value -> value.metricAssessment().getValue(), CodeMetricCellValue::sourceLinesOfCode),
		BASELINE_COMMIT(CodeMetricCellValue::baselineValue, CodeMetricCellValue::baselineSourceLinesOfCode);

		private final Function<CodeMetricCellValue, @Nullable Object> valueExtractor;
		private final Function<CodeMetricCellValue, @Nullable Double> sourceLinesOfCodeExtractor;

		ERangeEnd(
				Function<CodeMetricCellValue, @Nullable Object> valueExtractor,
				Function<CodeMetricCellValue, @Nullable Double> sourceLinesOfCodeExtractor) {
			this.valueExtractor = valueExtractor;
			this.sourceLinesOfCodeExtractor = sourceLinesOfCodeExtractor;
		}

		private @Nullable Object valueOf(CodeMetricCellValue value) {
			return valueExtractor.apply(value);
		}

		private @Nullable Double sourceLinesOfCodeOf(CodeMetricCellValue value) {
			return sourceLinesOfCodeExtractor.apply(value);
		}
	}

	/**
	 * The cells' assessment is dropped on purpose: the summary rating and trend are recomputed from the aggregated
	 * value against the metric threshold shared by all entries.
	 */
	static ICellResult<CodeMetricCellValue> aggregateToSummaryCell(CodeMetricSource source, List<CodeMetricCellValue> values) {
		// The first cell is the reference for the metric identity check and for choosing how
		// values are aggregated.
		MetricDirectorySchemaEntry schemaEntry = values.getFirst().metricAssessment().getSchemaEntry();
		if (!describeTheSameMetric(schemaEntry, values)) {
			// Cells describing different metrics cannot be combined into one value, so the summary
			// is not available.
			return (ICellResult) new NotAvailableCell(source.cellType());
		}
		@Nullable Object aggregatedValue = aggregate(schemaEntry, values, ERangeEnd.END_COMMIT);
		// A null aggregate means no value could be derived from the cells, which also yields a
		// not-available cell.
		if (aggregatedValue == null) {
			return (ICellResult) new NotAvailableCell(source.cellType());
		}
		// Only the assessment is filled in; the other three components of the summary value stay
		// null.
		return new DataCell(new CodeMetricCellValue(assess(schemaEntry, values, aggregatedValue), null, null, null));
	}

	private static boolean describeTheSameMetric(MetricDirectorySchemaEntry schemaEntry,
			List<CodeMetricCellValue> values) {
		for (CodeMetricCellValue value : values) {
			MetricDirectorySchemaEntry other = value.metricAssessment().getSchemaEntry();
			// Name, value type, aggregation and properties must all match; the first cell is
			// compared with itself and always passes.
			if (!schemaEntry.getName().equals(other.getName())
					|| schemaEntry.getValueType() != other.getValueType()
					|| schemaEntry.getAggregation() != other.getAggregation()
					|| !schemaEntry.getProperties().equals(other.getProperties())) {
				return false;
			}
		}
		return true;
	}

	private static @Nullable Object aggregate(
			MetricDirectorySchemaEntry schemaEntry,
			List<CodeMetricCellValue> values,
			ERangeEnd rangeEnd) {
		// Weighted path: cells whose value at this end is not a number are left out before
		// averaging.
		if (isSizeWeightedMetric(schemaEntry)) {
			return MetricAggregationUtils.averageWeightedBySourceLinesOfCode(weightedValuesOf(values, rangeEnd));
		}
		// Every cell's value at the chosen end, null included, is handed to the value-type
		// aggregation together with the schema entry.
		return MetricAggregationUtils.aggregateByValueType(CollectionUtils.map(values, rangeEnd::valueOf), schemaEntry);
	}

	private static MetricAssessment assess(
			MetricDirectorySchemaEntry schemaEntry,
			List<CodeMetricCellValue> values,
			Object aggregatedValue) {
		IMetricComputation<?> computation = MetricComputationBase.createInstance(schemaEntry);
		@Nullable EvaluatedMetricThreshold sharedThreshold = sharedRatedThresholdOf(values);
		@Nullable EAssessmentSpecification sharedDirection = sharedAssessmentDirectionOf(values);
		// Without a shared rated threshold, an unrated one is used that still carries the shared
		// direction, so a trend can be derived even when no rating can.
		EvaluatedMetricThreshold threshold = sharedThreshold != null
			? sharedThreshold
			: unratedWithDirection(schemaEntry.getName(), sharedDirection);

		@Nullable Double aggregatedBaseline = null;
		ETrend trend = ETrend.NA;
		TrendDelta trendDelta = TrendDelta.NOT_AVAILABLE;
		// Example: if one of three cells has end value 5 but no baseline, the check fails, so the
		// trend stays NA and the delta NOT_AVAILABLE.
		if (schemaEntry.getValueType() == EMetricValueType.NUMERIC && sharedDirection != null
				&& everyCellContributesToBothEnds(values)) {
			// The baseline is aggregated the same way as the end value, so both ends are
			// comparable; a non-numeric aggregate becomes null.
			aggregatedBaseline = toDouble(aggregate(schemaEntry, values, ERangeEnd.BASELINE_COMMIT));
			// The raw cast lets the untyped values reach the wildcard-typed computation;
			// computeTrend is called even when the aggregated baseline is null.
			trend = ((IMetricComputation) computation).computeTrend(threshold, aggregatedValue, aggregatedBaseline);
			if (aggregatedBaseline != null) {
				trendDelta = ((IMetricComputation) computation).computeTrendDelta(aggregatedValue, aggregatedBaseline);
			}
		}

		// Unrated summary: both the current and the baseline rating are UNKNOWN, and the fallback
		// threshold is stored.
		if (sharedThreshold == null) {
			return new MetricAssessment(schemaEntry, aggregatedValue, trend, ETrafficLightColor.UNKNOWN,
					ETrafficLightColor.UNKNOWN, trendDelta, true, threshold);
		}
		// The baseline rating stays UNKNOWN whenever no baseline was aggregated, for example for
		// non-numeric metrics or differing directions.
		ETrafficLightColor baselineRating = ETrafficLightColor.UNKNOWN;
		if (aggregatedBaseline != null) {
			baselineRating = ((IMetricComputation) computation).computeMetricRating(sharedThreshold, aggregatedBaseline);
		}
		return new MetricAssessment(schemaEntry, aggregatedValue, trend,
				((IMetricComputation) computation).computeMetricRating(sharedThreshold, aggregatedValue), baselineRating,
				trendDelta, true, sharedThreshold);
	}

	/**
	 * Checks that every cell has either both a numeric end value and a baseline value or neither, so that both
	 * aggregates cover the same entries.
	 */
	private static boolean everyCellContributesToBothEnds(List<CodeMetricCellValue> values) {
		for (CodeMetricCellValue value : values) {
			// Example: end value 12 with baseline 10 passes, end value 12 with a null baseline
			// fails, and a null end value with a null baseline passes.
			boolean contributesValue = value.metricAssessment().getValue() instanceof Number;
			if (contributesValue == (value.baselineValue() == null)) {
				return false;
			}
		}
		return true;
	}

	private static @Nullable EvaluatedMetricThreshold sharedRatedThresholdOf(List<CodeMetricCellValue> values) {
		EvaluatedMetricThreshold shared = values.getFirst().metricAssessment().getMetricThreshold();
		for (CodeMetricCellValue value : values) {
			MetricAssessment assessment = value.metricAssessment();
			// A single unrated or UNKNOWN cell means the summary cannot be rated against a common
			// threshold.
			if (assessment.getRating() == null || assessment.getRating() == ETrafficLightColor.UNKNOWN) {
				return null;
			}
			// Each threshold is compared with the first cell's threshold by equals.
			if (!shared.equals(assessment.getMetricThreshold())) {
				return null;
			}
		}
		return shared;
	}

	private static @Nullable EAssessmentSpecification sharedAssessmentDirectionOf(List<CodeMetricCellValue> values) {
		// The direction comes from the first cell's threshold; the others are compared with !=
		// against it.
		EAssessmentSpecification shared =
				values.getFirst().metricAssessment().getMetricThreshold().getAssessmentSpecification();
		for (CodeMetricCellValue value : values) {
			if (value.metricAssessment().getMetricThreshold().getAssessmentSpecification() != shared) {
				return null;
			}
		}
		return shared;
	}

	private static EvaluatedMetricThreshold unratedWithDirection(
			String metricName,
			@Nullable EAssessmentSpecification direction) {
		// The direction is only set when all cells agree on one; otherwise the unrated threshold
		// keeps its default.
		EvaluatedMetricThreshold threshold = EvaluatedMetricThreshold.unrated(metricName);
		if (direction != null) {
			threshold.setAssessmentSpecification(direction);
		}
		return threshold;
	}

	/**
	 * Numeric metrics without aggregation are averaged weighted by {@code Source Lines of Code} instead of being
	 * aggregated by their value type.
	 */
	static boolean isSizeWeightedMetric(MetricDirectorySchemaEntry schemaEntry) {
		// Example: a numeric metric with aggregation NONE is weighted, while a numeric metric with
		// any other aggregation goes through the value-type aggregation.
		return schemaEntry.getValueType() == EMetricValueType.NUMERIC
				&& schemaEntry.getAggregation() == MetricDirectorySchemaEntry.EAggregation.NONE;
	}

	private static List<MetricAggregationUtils.SourceLinesOfCodeWeightedValue> weightedValuesOf(
			List<CodeMetricCellValue> values,
			ERangeEnd rangeEnd) {
		List<MetricAggregationUtils.SourceLinesOfCodeWeightedValue> weightedValues = new ArrayList<>();
		for (CodeMetricCellValue value : values) {
			// The source lines of code for the weight are read at the same range end and are
			// passed on even when null.
			@Nullable Double extracted = toDouble(rangeEnd.valueOf(value));
			if (extracted != null) {
				weightedValues.add(new MetricAggregationUtils.SourceLinesOfCodeWeightedValue(extracted, rangeEnd.sourceLinesOfCodeOf(value)));
			}
		}
		return weightedValues;
	}

	private static @Nullable Double toDouble(@Nullable Object rawValue) {
		// Null and any non-Number value both map to null.
		return rawValue instanceof Number number ? number.doubleValue() : null;
	}

	private CodeMetricSummaryAggregation() {
		// Throwing here also stops instantiation through reflection.
		throw new UtilsInstantiationNotSupportedException();
	}
}
