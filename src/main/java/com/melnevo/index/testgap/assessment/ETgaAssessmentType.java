package com.melnevo.index.testgap.assessment;

/** How the methods are assessed in a test gap analysis. */
public enum ETgaAssessmentType {

	/**
	 * Methods changed after the baseline are tested or test gaps (untested additions or changes); the others are
	 * unchanged.
	 */
	TEST_GAP,

	/** Changes are disregarded; methods are only executed or not executed after the baseline. */
	EXECUTION_ONLY,

	/** Coverage is disregarded; methods are only unchanged, added or changed after the baseline. */
	CHURN
}
