package org.solmerio.engine.index.core.step;

/**
 * Start and stop calls are matched by the same object id.
 */
public interface IProfilingMonitor {

	/** A monitor that records nothing, for code that runs without profiling. */
	IProfilingMonitor EMPTY = new IProfilingMonitor() {
		@Override
		public void startProfiling(String objectId) {
			// nothing is recorded
		}

		@Override
		public void stopProfiling(String objectId) {
			// nothing is recorded
		}
	};

	/** Starts the profiling for a given object. */
	void startProfiling(String objectId);

	/** Stops the profiling for a given object. */
	void stopProfiling(String objectId);
}
