package org.solmerio.engine.index.run.progress;

import java.util.EnumSet;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Type describing the analysis state of a commit.
 */
@ExportToTypeScript
public enum EAnalysisState {

	/**
	 * This state describes commit history before the analysis started the first time.
	 */
	INITIAL_ANALYSIS,

	/**
	 * This state describes historic commits after performing the initial snapshot.
	 */
	HISTORY_ANALYSIS,

	/**
	 * This state describes live commits.
	 */
	LIVE_ANALYSIS,

	/**
	 * This state describes commits to catch up to the live commits.
	 */
	CATCHUP_LIVE_ANALYSIS,

	/**
	 * This state describes commits to rollback all data till the first incorrect
	 * commit.
	 */
	ROLLBACK_ANALYSIS;
	
	/** Contains states while the analysis of a branch runs. */
	public static final EnumSet<EAnalysisState> INTERMEDIATE_ANALYSIS_STATES = EnumSet.of(
			EAnalysisState.HISTORY_ANALYSIS, EAnalysisState.ROLLBACK_ANALYSIS, EAnalysisState.CATCHUP_LIVE_ANALYSIS);

	
	/** Returns whether this state describes live commits (including those catching up to them). */
	public boolean isLive() {
		return this == LIVE_ANALYSIS || this == CATCHUP_LIVE_ANALYSIS;
	}

	/** Returns the analysis state for an analysis after a rollback has been performed. */
	public static EAnalysisState getAnalysisStateAfterRollback(EAnalysisState preRollbackState) {
		// Only branches that had reached live or catch-up analysis enter rollback analysis, and a
		// branch in rollback analysis stays there. All others, including INITIAL, continue with
		// history analysis.
		if (preRollbackState == EAnalysisState.LIVE_ANALYSIS || preRollbackState == EAnalysisState.CATCHUP_LIVE_ANALYSIS
				|| preRollbackState == EAnalysisState.ROLLBACK_ANALYSIS) {
			return ROLLBACK_ANALYSIS;
		}
		return HISTORY_ANALYSIS;
	}
}
