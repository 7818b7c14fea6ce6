package com.melnevo.core.analysis.configuration.index.model;

/**
 * Whether high or low values of a metric are good, i.e. in which direction thresholds are violated.
 */
public enum EAssessmentSpecification {

	/** Values above the thresholds violate them. */
	HIGHER_IS_WORSE,

	/** Values below the thresholds violate them. */
	LOWER_IS_WORSE
}
