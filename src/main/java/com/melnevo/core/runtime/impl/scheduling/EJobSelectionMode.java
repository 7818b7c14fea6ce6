package com.melnevo.core.runtime.impl.scheduling;

/**
 * Which jobs the scheduler may select for a worker.
 */
public enum EJobSelectionMode {

	/** Any job. */
	ALL_JOBS,

	/** Only jobs of privileged triggers (e.g. while the analysis is paused). */
	PRIVILEGED_ONLY
}
