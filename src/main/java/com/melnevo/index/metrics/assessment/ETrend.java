package com.melnevo.index.metrics.assessment;

/** How the value of a metric developed since the baseline, in terms of quality. */
public enum ETrend {

	/** The value got better. */
	BETTER,

	/** The value got worse. */
	WORSE,

	/** The value stayed the same. */
	STABLE,

	/** There is no value to compare with. */
	NA;

	/**
	 * Returns the trend for the result of comparing the values such that a positive result means an improvement, a
	 * negative one a deterioration.
	 */
	public static ETrend fromValueComparison(int comparison) {
		if (comparison > 0) {
			return BETTER;
		}
		if (comparison < 0) {
			return WORSE;
		}
		return STABLE;
	}
}
