package org.solmerio.engine.index.core.step;

/**
 * Unit of work run by the analysis engine.
 */
public interface IAnalysisStep {

	/** Executes the step. */
	void execute() throws Exception;

	/**
	 * Returns whether the step should be rescheduled after the given error.
	 * 
	 * Default implementation: never reschedule during error.
	 */
	default boolean shouldRescheduleOnError(Throwable thrown) {
		// Returning true asks for another run after the given failure.
		return false;
	}

}
