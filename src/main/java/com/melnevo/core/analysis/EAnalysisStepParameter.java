package com.melnevo.core.analysis;

/**
 * Hints on how the scheduler treats the jobs of an analysis step (see {@link AnalysisStep#hints()}).
 */
public enum EAnalysisStepParameter {

	/** Jobs of consecutive commits may be merged into one job whose input delta is the merged delta. */
	MERGE_INPUT_DELTAS,

	/**
	 * The parents of the step's commits must be adjusted when a commit was forked to another branch before, so the
	 * commits build on the forked commits.
	 */
	COMMITS_NEED_PARENT_ADJUSTMENT_FOR_PREVIOUSLY_FORKED_COMMITS,

	/** Jobs of the step are not discarded or rescheduled when the project is rolled back. */
	IGNORE_FOR_ROLLBACK
}
