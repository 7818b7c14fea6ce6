package org.solmerio.lib.commons.concurrent;

/**
 * A runnable with a priority for the executors of {@link MoreExecutors#newPrioritizingFixedThreadPool(int)}:
 * queued tasks with a higher priority run first.
 */
public interface IPriorityRunnable extends Runnable {

	/** Returns the priority; higher values run first. */
	int getPriority();

	/** Returns a runnable that runs the given one with the given priority. */
	static IPriorityRunnable of(Runnable runnable, int priority) {
		return new IPriorityRunnable() {

			@Override
			public void run() {
				runnable.run();
			}

			@Override
			public int getPriority() {
				return priority;
			}
		};
	}
}
