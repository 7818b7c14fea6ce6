package com.melnevo.index.testimpact;

import io.swagger.v3.oas.annotations.Hidden;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** Which strategy to use for the test prioritization. */
@ExportToTypeScript
public enum ETestPrioritizationStrategy {
	RANDOM,
	/**
	 * Kept in the enum but hidden from the generated API documentation.
	 */
	@Hidden RANDOM_BUT_IMPACTED_FIRST,
	ADDITIONAL_CHANGE_COVERAGE_PER_TIME,
	ADDITIONAL_COVERAGE,
	ADDITIONAL_COVERAGE_PER_TIME,
	ADDITIONAL_COVERAGE_PER_SQRT_TIME
}
