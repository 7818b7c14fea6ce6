package org.solmerio.engine.index.core.trigger;

/** How a trigger may run concurrently with other triggers of the same project. */
public enum ETriggerConcurrency {

	/** May run in parallel to any other trigger (as long as their stores do not conflict). */
	PARALLEL,

	/** Runs while no other trigger of the project runs. */
	ISOLATED,

	/** Runs while no other trigger of the project writes the stores it writes. */
	OUTPUT_ISOLATED,

	/** Runs while no other trigger of the project runs, and before all other jobs of the project. */
	PRIORITY_FULLY_ISOLATED,

	/** Runs while no other trigger of the project runs that could be affected by a rollback. */
	ROLLBACK_ISOLATED,

	/** A maintenance trigger, which runs while no other maintenance trigger runs. */
	MAINTENANCE,

	/** A maintenance trigger that may run in parallel to other maintenance triggers. */
	MAINTENANCE_PARALLEL
}
