package com.melnevo.index.testgap.query;

/** Base class for filter options to allow both form and query parameters. */
public abstract sealed class TgaRequestFilterOptionsBase permits TgaRequestFilterFormOptions, TgaRequestFilterQueryOptions {

	/** The name of the execution only parameter */
	public static final String EXECUTION_ONLY_PARAMETER_NAME = "execution-only";

	/** The name of the churn parameter */
	public static final String CHURN_PARAMETER_NAME = "churn";

	/** Description of the execution only parameter */
	protected static final String EXECUTION_ONLY_PARAMETER_DOC =
			"If this parameter is given, the service disregards code changes and only assesses execution/coverage of methods. "
					+ "The result will not contain information about test gaps, but only about which methods were executed.";

	/** Description of the churn parameter */
	protected static final String CHURN_PARAMETER_DOC =
			"Whether we want to view only the churn. This means coverage is ignored for the assessment "
					+ "and methods are only classified as unchanged, added or modified.";


	/**
	 * Whether to only consider execution.
	 * @see #EXECUTION_ONLY_PARAMETER_DOC
	 */
	public abstract boolean isExecutionOnly();

	/**
	 * Whether to only consider the churn.
	 * @see #CHURN_PARAMETER_DOC
	 */
	public abstract boolean isChurn();

	/**
	 * Execution-only is checked first, so it takes precedence in the text when both flags are
	 * true.
	 */
	@Override
	public String toString() {
		if (isExecutionOnly()) {
			return "Only execution is considered.";
		} else if (isChurn()) {
			// Churn mode ignores coverage, which is why the text mentions coverage rather than
			// churn.
			return "Coverage is ignored.";
		} else {
			// This is the default text, used when neither flag is set.
			return "Only coverage from the given partitions is considered.";
		}
	}
}
