/*
 * Rates numeric values against optional yellow and red limits, turning every comparison around
 * when the threshold says lower is worse, and reports trend and signed delta against an optional
 * baseline. The shared formatter is used only inside a synchronized block because DecimalFormat is
 * not thread-safe. The package-visible violates is also used by the assessment rating in the base
 * class.
 */
package com.melnevo.index.metrics.assessment.computation;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;

import com.melnevo.core.analysis.configuration.index.model.EAssessmentSpecification;
import com.melnevo.core.analysis.configuration.index.model.EvaluatedMetricThreshold;
import com.melnevo.index.metrics.assessment.ETrend;
import com.melnevo.index.metrics.assessment.TrendDelta;

/** Assesses numeric metric values: rated by the yellow and red limits, with the signed difference as delta. */
public class NumericMetricComputation extends MetricComputationBase<Number> {

	/** The format of the numeric deltas, e.g. "+1.5" or "-3". */
	public static final NumberFormat NUMERIC_TREND_NUMBER_FORMAT = new DecimalFormat("+#,##0.##;-#,##0.##",
			DecimalFormatSymbols.getInstance(Locale.ENGLISH));

	@Override
	public ETrend computeTrend(EvaluatedMetricThreshold threshold, Number currentValue,
			@Nullable Number baselineValue) {
		if (baselineValue == null) {
			return ETrend.NA;
		}
		// Baseline is compared with current, so a drop gives a positive result, which is BETTER
		// when higher is worse. For example, baseline 10 and current 8 give 1, so BETTER. Negating
		// the result reverses this when lower is worse.
		int comparison = Double.compare(baselineValue.doubleValue(), currentValue.doubleValue());
		if (threshold.getAssessmentSpecification() == EAssessmentSpecification.LOWER_IS_WORSE) {
			comparison = -comparison;
		}
		return ETrend.fromValueComparison(comparison);
	}

	@Override
	public TrendDelta computeTrendDelta(Number currentValue, @Nullable Number baselineValue) {
		if (baselineValue == null) {
			return TrendDelta.NOT_AVAILABLE;
		}
		double delta = currentValue.doubleValue() - baselineValue.doubleValue();
		// An unchanged value gives the EMPTY delta instead of a formatted zero.
		if (delta == 0) {
			return TrendDelta.EMPTY;
		}
		synchronized (NUMERIC_TREND_NUMBER_FORMAT) {
			return new TrendDelta(NUMERIC_TREND_NUMBER_FORMAT.format(delta));
		}
	}

	@Override
	public ETrafficLightColor computeMetricRating(EvaluatedMetricThreshold threshold, Number currentValue) {
		if (threshold.isUnrated()) {
			return ETrafficLightColor.UNKNOWN;
		}
		double value = currentValue.doubleValue();
		boolean lowerIsWorse = threshold.getAssessmentSpecification() == EAssessmentSpecification.LOWER_IS_WORSE;
		// Red is checked first, so a value past both limits is rated red. For example, with yellow
		// 10, red 20 and higher is worse, 25 gives RED and 15 gives YELLOW.
		if (violates(value, threshold.getThresholdRed(), lowerIsWorse)) {
			return ETrafficLightColor.RED;
		}
		if (violates(value, threshold.getThresholdYellow(), lowerIsWorse)) {
			return ETrafficLightColor.YELLOW;
		}
		return ETrafficLightColor.GREEN;
	}

	/** Returns whether the value is beyond the limit (if there is one). */
	static boolean violates(double value, @Nullable Double limit, boolean lowerIsWorse) {
		if (limit == null) {
			return false;
		}
		if (lowerIsWorse) {
			// The comparison is strict, so a value equal to the limit does not violate it.
			return value < limit;
		}
		return value > limit;
	}
}
