package org.solmerio.engine.index.run.shutdown;

import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Class is used to maintain a lock for a shutdown request. A lock can be
 * requested from the {@link ShutdownManager} and
 * {@link #enterNoShutdownRegion()} can be used to periodically check for
 * shutdown requests. Whenever a shutdown is requested and a no shutdown region
 * has been entered, the shutdown can happen only after
 * {@link #exitNoShutdownRegion()} is called.
 */
public class ShutdownLock {

	/**
	 * The {@link ShutdownLock} object is always created from the
	 * {@link ShutdownManager}.
	 */
	/* package */ ShutdownLock() {
		// Only the ShutdownManager creates locks.
	}

	/** Whether we are currently in a no shutdown region. */
	private boolean inNoShutdownRegion = false;

	/**
	 * Enter no shutdown region. If a shutdown has been requested, this will
	 * return false. Otherwise we enter a no-shutdown region and must exit it
	 * using {@link #exitNoShutdownRegion()} before continuing. Must not be
	 * called more than once.
	 */
	public synchronized boolean enterNoShutdownRegion() {
		// A lock is not reentrant. Nested regions need separate locks from the ShutdownManager.
		CCSMAssert.isFalse(inNoShutdownRegion, "May not enter no-shutdown region twice.");

		// The flag check and the region entry happen together under this lock's monitor. The
		// manager sets the flag before it inspects locks, so a region is either refused here or
		// seen and waited for.
		if (ShutdownManager.getInstance().isShutdownStarted()) {
			return false;
		}

		inNoShutdownRegion = true;
		return true;
	}

	/**
	 * Exit no shutdown region. Must only be called after
	 * {@link #enterNoShutdownRegion()} before and must be called before exiting
	 * the thread.
	 */
	public synchronized void exitNoShutdownRegion() {
		CCSMAssert.isTrue(inNoShutdownRegion, "May not exit no-shutdown region without entering it.");
		inNoShutdownRegion = false;
	}

	/** Whether we are in a no shutdown region. */
	public synchronized boolean isInNoShutdownRegion() {
		return inNoShutdownRegion;
	}
}
