package com.melnevo.index.merge_request.metrics;

import java.util.Set;

/**
 * The evaluated metric badges of a merge request.
 *
 * @param metricResults      the results of the single metric badges
 * @param metricGroupResults the results of the metric group badges
 */
public record MergeRequestMetricThresholdsInfo(Set<IMergeRequestSingleMetricAssessmentEvaluationResult> metricResults,
		Set<IMergeRequestMetricGroupEvaluationResult> metricGroupResults) {
}
