package org.solmerio.engine.index.core.trigger;

/** What the scheduler has to do with a project after a trigger has run. */
public enum EPostTriggerSchedulerAction {

	/** Nothing. */
	NONE,

	/** Discard the jobs of the project that are scheduled for the future. */
	DISCARD_PENDING_FUTURE_JOBS,

	/** Delete the project. */
	DELETE_PROJECT,

	/** Analyze the project anew. */
	REANALYZE_PROJECT
}
