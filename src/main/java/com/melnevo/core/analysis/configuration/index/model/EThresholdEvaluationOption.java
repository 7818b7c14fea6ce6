package com.melnevo.core.analysis.configuration.index.model;

/**
 * Options of how a metric threshold is evaluated.
 */
public enum EThresholdEvaluationOption {

	/** The assessment metric is rated red if any of its values violates a threshold. */
	ASSESSMENT_METRIC_RED_IF_ANY_THRESHOLD_VIOLATED
}
