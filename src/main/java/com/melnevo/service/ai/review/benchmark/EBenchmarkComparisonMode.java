package com.melnevo.service.ai.review.benchmark;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * The comparison modes of the benchmark quality view.
 * <p>
 * The modes only differ in whether the groups are additionally required to be complete in every run: without the
 * additional requirement each group is measured over all of its own runs (maximum data, no recall since not all
 * groups are guaranteed to have seen the same diffs), with it a review has to belong to all groups at the same time
 * (less data, but with recall since all groups have run on the very same diffs).
 */
@ExportToTypeScript
public enum EBenchmarkComparisonMode {
	/**
	 * A review counts only for a group that all of its combinations ran on successfully AND every other group also
	 * has to be complete in the review, enabling recall.
	 */
	SHARED_RUNS,

	/**
	 * A review counts for each group that is completely contained in it. Each group is measured over all of its own
	 * runs, but the groups are not measured on the same diffs.
	 */
	INDEPENDENT_RUNS;
}
