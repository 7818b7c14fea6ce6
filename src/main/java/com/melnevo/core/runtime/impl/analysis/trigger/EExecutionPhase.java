package com.melnevo.core.runtime.impl.analysis.trigger;

/**
 * The phases in which the triggers of a commit run, in this order.
 */
public enum EExecutionPhase {

	/** Privileged triggers, which may change anything. */
	PRIVILEGED,

	/** The analysis steps computing the analysis results. */
	ANALYSIS,

	/** Triggers that run after all analysis results of the commit are available. */
	POST_ANALYSIS;

	/** Returns whether this phase runs before the given phase. */
	public boolean runsBefore(EExecutionPhase other) {
		return ordinal() < other.ordinal();
	}
}
