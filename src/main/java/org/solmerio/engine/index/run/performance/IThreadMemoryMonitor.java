package org.solmerio.engine.index.run.performance;

/**
 * Records the peak memory that threads allocate while they run a job.
 */
public interface IThreadMemoryMonitor {

	/** Interval in which the memory of the recorded threads is sampled. */
	long MONITORING_INTERVAL_MILLIS = 100;

	/** The monitor of this process. */
	IThreadMemoryMonitor MEMORY_MONITOR = ThreadMemoryMonitorFactory.create();

	/** Starts (or restarts) recording the memory of the given thread. */
	void startRecording(long threadId);

	/** Returns the peak memory (in bytes) of the given thread since its recording started. */
	long getMaxMemoryBytes(long threadId);

	/** Creates the monitor of this process. */
	/* package */ final class ThreadMemoryMonitorFactory {

		/** Not instantiated. */
		private ThreadMemoryMonitorFactory() {
			throw new AssertionError();
		}

		/**
		 * Returns a {@link ThreadMemoryMonitor} (which starts itself), or a monitor that records nothing (and reports 0) where the
		 * JVM cannot measure the memory of threads.
		 */
		private static IThreadMemoryMonitor create() {
			try {
				return new ThreadMemoryMonitor(MONITORING_INTERVAL_MILLIS);
			} catch (UnsupportedOperationException e) {
				return new IThreadMemoryMonitor() {
					@Override
					public void startRecording(long threadId) {
						// memory of threads cannot be measured here
					}

					@Override
					public long getMaxMemoryBytes(long threadId) {
						return 0;
					}
				};
			}
		}
	}
}
