package org.solmerio.engine.index.core.step;

/**
 * Start and stop calls are matched by the same object id.
 */
public interface IProfilingMonitor {

	/** Starts the profiling for a given object. */
	void startProfiling(String objectId);

	/** Stops the profiling for a given object. */
	void stopProfiling(String objectId);
}
