package com.melnevo.index.admin.instance_comparison.comparison;

/**
 * Summary of the differences found by an instance comparison. The constants are ordered from best to worst, so the
 * summary of several entries is the highest of theirs.
 */
public enum EInstanceComparisonSummary {

	/** The instances do not differ. */
	NO_DIFFERENCES,

	/** The local instance only improves on the remote instance. */
	ONLY_IMPROVEMENTS,

	/** The differences are within the accepted deviations. */
	WITHIN_ACCEPTED_DEVIATION,

	/** There are differences beyond the accepted deviations. */
	HAS_DIFFERENCES;

	/** Returns the worse of both summaries. */
	public static EInstanceComparisonSummary max(EInstanceComparisonSummary first, EInstanceComparisonSummary second) {
		if (first.compareTo(second) >= 0) {
			return first;
		}
		return second;
	}
}
