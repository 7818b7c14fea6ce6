/*
 * Turns a metric threshold into yellow and red values for an evaluation date. The four edge-case
 * methods copy the threshold's raw values unchanged, while createThresholdInInterval interpolates
 * linearly by whole days between the current and next configuration's values.
 * IThresholdComputationLogic.createDefault returns this class.
 * MetricThresholdConfigurationInterval decides which method applies from the position of the
 * interval and the thresholds present in each configuration.
 */
package com.melnevo.index.metrics.threshold;

import com.melnevo.core.analysis.configuration.index.model.EvaluatedMetricThreshold;
import com.melnevo.core.analysis.configuration.index.model.MetricThreshold;

import java.util.Date;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.date.DateUtils;

/**
 * Implements the linear transition between two {@link DatedMetricThresholdConfiguration}. The methods are separated
 * into the different edge cases for easier readability.
 */
/* package */ class LinearThresholdComputationLogic implements IThresholdComputationLogic {
	/**
	 * All four non-interpolating cases share createConstantThreshold, so the raw yellow and red
	 * values are used unchanged whatever the date.
	 */
	@Override
    public EvaluatedMetricThreshold createThresholdInFirstInterval(MetricThreshold threshold, Date evaluationDate) {
		return createConstantThreshold(threshold, evaluationDate);
	}

	@Override
    public EvaluatedMetricThreshold createThresholdInOnlyInterval(MetricThreshold threshold, Date evaluationDate) {
		return createConstantThreshold(threshold, evaluationDate);
	}

	@Override
    public EvaluatedMetricThreshold createThresholdThatExistsOnlyAtIntervalBegin(MetricThreshold threshold, Date evaluationDate) {
		return createConstantThreshold(threshold, evaluationDate);
	}

	@Override
    public EvaluatedMetricThreshold createThresholdThatExistsOnlyAtIntervalEnd(MetricThreshold threshold, Date evaluationDate) {
		return createConstantThreshold(threshold, evaluationDate);
	}

	@Override
    public EvaluatedMetricThreshold createThresholdInInterval(MetricThreshold thresholdInCurrentConfiguration,
                                                              MetricThreshold thresholdInNextConfiguration, boolean isLastInterval, Date intervalStartDate,
                                                              Date intervalEndDate, Date evaluationDate) {
		CCSMAssert.isFalse(intervalStartDate.after(intervalEndDate), "interval start after end date");
		CCSMAssert.isFalse(evaluationDate.before(intervalStartDate), "evaluation date before interval start");
		// Only the last interval may be evaluated past its end date, and
		// computeLinearThresholdValue then returns the end value.
		CCSMAssert.isTrue(isLastInterval || !evaluationDate.after(intervalEndDate), "evaluation date after interval end");
		CCSMAssert.isNotNull(thresholdInCurrentConfiguration);
		CCSMAssert.isNotNull(thresholdInNextConfiguration);

		// Both spans are measured from the interval start in whole days cast to int, so a 10-day
		// interval evaluated 5 days in gives length 10 and elapsed 5.
		int intervalLengthInDays = (int) DateUtils.diffDays(intervalStartDate, intervalEndDate);
		int daysSinceIntervalStart = (int) DateUtils.diffDays(intervalStartDate, evaluationDate);

		Double computedThresholdYellow = computeLinearThresholdValue(
				thresholdInCurrentConfiguration.getThresholdYellow(), thresholdInNextConfiguration.getThresholdYellow(),
				daysSinceIntervalStart, intervalLengthInDays);
		Double computedThresholdRed = computeLinearThresholdValue(thresholdInCurrentConfiguration.getThresholdRed(),
				thresholdInNextConfiguration.getThresholdRed(), daysSinceIntervalStart, intervalLengthInDays);
		// The result keeps the current configuration's threshold as its source even when the
		// values come from the next one.
		return new EvaluatedMetricThreshold(thresholdInCurrentConfiguration, evaluationDate, computedThresholdYellow,
				computedThresholdRed);
	}

	protected static EvaluatedMetricThreshold createConstantThreshold(MetricThreshold threshold, Date evaluationDate) {
		return new EvaluatedMetricThreshold(threshold, evaluationDate, threshold.getThresholdYellow(),
				threshold.getThresholdRed());
	}

	/**
	 * Each colour is computed separately. A null begin value stays null, and a null end value
	 * keeps the begin value constant across the interval.
	 */
	protected static Double computeLinearThresholdValue(Double rawThresholdAtIntervalBegin,
														Double rawThresholdAtIntervalEnd, int daysSinceIntervalStart, int intervalLengthInDays) {
		if (rawThresholdAtIntervalBegin == null) {
			return null;
		}
		if (rawThresholdAtIntervalEnd == null) {
			return rawThresholdAtIntervalBegin;
		}

		// On a negative input the method falls back to the begin value after the assertion.
		if (daysSinceIntervalStart < 0) {
			CCSMAssert.fail("daysSinceIntervalStart (with value " + daysSinceIntervalStart + ") is negative!");
			return rawThresholdAtIntervalBegin;
		}

		if (intervalLengthInDays < 0) {
			CCSMAssert.fail("Negative interval length");
			return rawThresholdAtIntervalBegin;
		}
		// A zero-length interval would divide by zero below.
		if (intervalLengthInDays == 0) {
			return rawThresholdAtIntervalBegin;
		}
		// Clamps at the end value once the interval end is reached or passed.
		if (daysSinceIntervalStart >= intervalLengthInDays) {
			return rawThresholdAtIntervalEnd;
		}

		// For example, begin 10.0, end 20.0, length 10 and elapsed 5 give a slope of 1.0 and a
		// result of 15.0.
		double slope = (rawThresholdAtIntervalEnd - rawThresholdAtIntervalBegin) / intervalLengthInDays;
		return rawThresholdAtIntervalBegin + daysSinceIntervalStart * slope;
	}
}
