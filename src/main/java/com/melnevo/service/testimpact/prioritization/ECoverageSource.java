package com.melnevo.service.testimpact.prioritization;

/**
 * Describes the source of coverage data for the test prioritization.
 */
public enum ECoverageSource {

	/**
	 * The test prioritization does not get any coverage data.
	 */
	NONE,

	/**
	 * The test prioritization gets all coverage available to the tests.
	 */
	ALL_COVERED_METHODS,

	/**
	 * The test prioritization gets all coverage of the changed methods available to the test.
	 */
	CHANGED_METHODS_ONLY
}
