package org.solmerio.lib.commons.concurrent;

import java.time.Duration;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Utility methods for threads. */
public final class ThreadUtils {

	private ThreadUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Sleeps for the given time. If interrupted, it returns early and keeps the interrupted flag set, so
	 * the caller can react to it.
	 */
	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** Like {@link #sleep(long)}, for a duration. */
	public static void sleep(Duration duration) {
		sleep(duration.toMillis());
	}
}
