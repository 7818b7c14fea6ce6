package com.melnevo.index.metrics.threshold;

import com.melnevo.core.analysis.configuration.index.model.EvaluatedMetricThreshold;
import com.melnevo.core.analysis.configuration.index.model.MetricThreshold;

import java.util.Date;

/**
 * Contains the logic necessary to create an {@link EvaluatedMetricThreshold} for a specific threshold in a particular
 * interval. The implementing method decides how the {@link EvaluatedMetricThreshold}s are computed between two
 * configurations (see {@link com.melnevo.index.metrics.threshold.DatedMetricThresholdConfigurations} for an overview
 * of those terms).
 * <p>
 * The position of the interval matters: the current interval may be the first and last interval at the same time.
 * <p>
 * The following methods handle the cases in which no interpolation between two configurations takes place:
 * <ul>
 * <li>{@link LinearThresholdComputationLogic#createThresholdThatExistsOnlyAtIntervalBegin(MetricThreshold, Date)}
 * <li>{@link LinearThresholdComputationLogic#createThresholdThatExistsOnlyAtIntervalEnd(MetricThreshold, Date)}
 * <li>{@link LinearThresholdComputationLogic#createThresholdInFirstInterval(MetricThreshold, Date)}
 * <li>{@link LinearThresholdComputationLogic#createThresholdInOnlyInterval(MetricThreshold, Date)}
 * </ul>
 * <p>
 * Besides {@link MetricThreshold#getThresholdYellow()} and {@link MetricThreshold#getThresholdRed()}, this interface
 * takes the whole {@link MetricThreshold} object.
 */
public interface IThresholdComputationLogic {
	/**
	 * Linear interpolation is the default computation.
	 */
	static IThresholdComputationLogic createDefault() {
		return new LinearThresholdComputationLogic();
	}

	/**
	 * Returns the threshold value for the first interval, in which the entire first configuration is valid.
	 */
	EvaluatedMetricThreshold createThresholdInFirstInterval(MetricThreshold threshold, Date evaluationDate);

	/**
	 * Returns the threshold value if the interval is the only one in the whole configuration.
	 */
	EvaluatedMetricThreshold createThresholdInOnlyInterval(MetricThreshold threshold, Date evaluationDate);

	/**
	 * Returns the threshold value if the threshold exists only in the current configuration of the interval.
	 */
	EvaluatedMetricThreshold createThresholdThatExistsOnlyAtIntervalBegin(MetricThreshold threshold,
																		  Date evaluationDate);

	/**
	 * Analogous to {@link #createThresholdThatExistsOnlyAtIntervalBegin(MetricThreshold, Date)}, for a threshold that
	 * exists only in the next configuration of the interval.
	 */
	EvaluatedMetricThreshold createThresholdThatExistsOnlyAtIntervalEnd(MetricThreshold threshold, Date evaluationDate);

	/**
	 * Returns the interpolated value for an interval. Note that there are also the special {@link
	 * MetricThresholdConfigurationInterval#isSingleIntervalWithoutDate()} and {@link
	 * MetricThresholdConfigurationInterval#isFirstInterval()} cases.
	 */
	EvaluatedMetricThreshold createThresholdInInterval(MetricThreshold thresholdInCurrentConfiguration,
													   MetricThreshold thresholdInNextConfiguration, boolean isLastInterval, Date intervalStartDate,
													   Date intervalEndDate, Date evaluationDate);
}
