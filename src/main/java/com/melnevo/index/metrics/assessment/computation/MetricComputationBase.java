package com.melnevo.index.metrics.assessment.computation;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.resource.metrics.values.IMetricValue;
import org.solmerio.engine.index.resource.metrics.values.MetricValueBase;
import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;

import com.melnevo.core.analysis.configuration.index.model.EAssessmentSpecification;
import com.melnevo.core.analysis.configuration.index.model.EThresholdEvaluationOption;
import com.melnevo.core.analysis.configuration.index.model.EvaluatedMetricThreshold;
import com.melnevo.index.metrics.assessment.ETrend;
import com.melnevo.index.metrics.assessment.TrendDelta;

/**
 * Base class of the {@link IMetricComputation}s. By default, a value stays unrated (assessments are rated by the shares
 * of their colors), and trend and delta are only known for values that did not change.
 *
 * @param <T> the type of the values
 */
public abstract class MetricComputationBase<T> implements IMetricComputation<T> {

	/** Returns the computation for the type of the value. */
	public static IMetricComputation<?> createInstance(IMetricValue<?> value) {
		return createInstance(value.getSchemaEntry());
	}

	/** Returns the computation for the value type of the metric. */
	public static IMetricComputation<?> createInstance(MetricDirectorySchemaEntry schemaEntry) {
		if (schemaEntry.getValueType() == EMetricValueType.NUMERIC) {
			return new NumericMetricComputation();
		}
		if (schemaEntry.getValueType() == EMetricValueType.ASSESSMENT) {
			return new MetricComputationBase<Assessment>() {
				@Override
				public TrendDelta computeTrendDelta(Assessment currentValue, @Nullable Assessment baselineValue) {
					if (baselineValue == null) {
						return TrendDelta.NOT_AVAILABLE;
					}
					return TrendDelta.calculateAndFormatDelta(baselineValue, currentValue);
				}

				@Override
				public ETrafficLightColor computeMetricRating(EvaluatedMetricThreshold threshold, Assessment currentValue) {
					if (threshold.isUnrated()) {
						return ETrafficLightColor.UNKNOWN;
					}
					// the red share is rated by the red limit, the yellow and red share by the yellow limit
					IMetricValue<?> value = MetricValueBase.createWithRawValue(schemaEntry, currentValue);
					boolean lowerIsWorse = threshold.getAssessmentSpecification() == EAssessmentSpecification.LOWER_IS_WORSE;
					boolean red = NumericMetricComputation.violates(value.getValueAsDoubleForRating(ETrafficLightColor.RED)
							.orElseThrow(), threshold.getThresholdRed(), lowerIsWorse);
					boolean yellow = NumericMetricComputation.violates(value.getValueAsDoubleForRating(
							ETrafficLightColor.YELLOW).orElseThrow(), threshold.getThresholdYellow(), lowerIsWorse);
					if (red || yellow && threshold.getEvaluationOptions()
							.contains(EThresholdEvaluationOption.ASSESSMENT_METRIC_RED_IF_ANY_THRESHOLD_VIOLATED)) {
						return ETrafficLightColor.RED;
					}
					if (yellow) {
						return ETrafficLightColor.YELLOW;
					}
					return ETrafficLightColor.GREEN;
				}
			};
		}
		return new MetricComputationBase<Object>() {
			// values of other types are compared for equality only
		};
	}

	@Override
	public ETrend computeTrend(EvaluatedMetricThreshold threshold, T currentValue, @Nullable T baselineValue) {
		if (baselineValue == null || !baselineValue.equals(currentValue)) {
			return ETrend.NA;
		}
		return ETrend.STABLE;
	}

	@Override
	public TrendDelta computeTrendDelta(T currentValue, @Nullable T baselineValue) {
		if (baselineValue == null || !baselineValue.equals(currentValue)) {
			return TrendDelta.NOT_AVAILABLE;
		}
		return TrendDelta.EMPTY;
	}

	@Override
	public ETrafficLightColor computeMetricRating(EvaluatedMetricThreshold threshold, T currentValue) {
		return ETrafficLightColor.UNKNOWN;
	}
}
