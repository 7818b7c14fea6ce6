package com.melnevo.core.runtime.impl.worker;

/**
 * The lanes of workers: each lane's workers take only the jobs of their lane.
 */
public enum EWorkerLane {

	/** The workers for all jobs. */
	DEFAULT,

	/** The workers for jobs of triggers that need few resources. */
	LIGHTWEIGHT
}
