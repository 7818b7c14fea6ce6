package com.melnevo.core.analysis.trigger.configuration;

/**
 * The resources (CPU, memory) a trigger needs while it runs; light triggers may run on the lightweight workers.
 */
public enum ETriggerResourceCost {

	/** Needs little CPU and memory. */
	LIGHT,

	/** May need much CPU or memory. */
	HEAVY
}
