package org.solmerio.lib.commons.waiting;

import java.time.Duration;
import java.time.LocalDateTime;

/** Entry point for waiting for conditions and points in time. */
public final class WaitUtil {

	private WaitUtil() {
		// utility class
	}

	/** Starts describing how to wait for the condition; {@link WaitSpec#execute()} does the waiting. */
	public static <T> WaitSpec<T> condition(IWaitCondition<T> condition) {
		return new WaitSpec<>(condition);
	}

	/** Sleeps until the (local) time is reached; returns early, with the interrupt flag set, if interrupted. */
	public static void until(LocalDateTime time) {
		Duration remaining = Duration.between(LocalDateTime.now(), time);
		if (remaining.isNegative() || remaining.isZero()) {
			return;
		}
		try {
			Thread.sleep(remaining);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
