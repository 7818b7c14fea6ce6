package com.melnevo.index.metrics.assessment.computation;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;

import com.melnevo.core.analysis.configuration.index.model.EvaluatedMetricThreshold;
import com.melnevo.index.metrics.assessment.ETrend;
import com.melnevo.index.metrics.assessment.TrendDelta;

/**
 * Assesses the values of a metric of one value type against a threshold and a baseline.
 *
 * @param <T> the type of the values
 */
public interface IMetricComputation<T> {

	/** Returns how the value developed since the baseline value ({@link ETrend#NA} without baseline). */
	ETrend computeTrend(EvaluatedMetricThreshold threshold, T currentValue, @Nullable T baselineValue);

	/** Returns the formatted change of the value since the baseline value. */
	TrendDelta computeTrendDelta(T currentValue, @Nullable T baselineValue);

	/** Returns the rating of the value by the threshold. */
	ETrafficLightColor computeMetricRating(EvaluatedMetricThreshold threshold, T currentValue);
}
