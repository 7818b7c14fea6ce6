package org.solmerio.engine.index.run.shutdown;

/**
 * A {@link ShutdownManagerAwareThread} is a thread that is cooperative with the
 * {@link ShutdownManager} and expects to run in a loop that is limited in the
 * perform a clean shutdown in short time periods.
 */
public abstract class ShutdownManagerAwareThread extends Thread {

	/** Whether the thread is running */
	private volatile boolean running = true;

	@Override
	public void run() {
		// The shutdown flag and the running flag are checked only between loop() calls, so a
		// single long loop() delays exit.
		while (running) {
			if (ShutdownManager.getInstance().isShutdownStarted()) {
				return;
			}

			loop();
		}
	}

	/** Indicate that this thread should not continue running. */
	public void prepareExit() {
		running = false;
	}

	/**
	 * Loop that must be limited in the time it requires to complete. That time
	 * must allow the {@link ShutdownManager} to finish within 5 seconds.
	 */
	protected abstract void loop();

}
