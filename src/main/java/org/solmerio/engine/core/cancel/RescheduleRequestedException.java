package org.solmerio.engine.core.cancel;

import java.time.Instant;

import org.jspecify.annotations.Nullable;

/**
 * Thrown by an execution that cannot make progress now and asks to be scheduled again, not before the requested time.
 */
public class RescheduleRequestedException extends Exception {

	private static final long serialVersionUID = 1L;

	/** The earliest time at which the execution should be rescheduled. */
	private final Instant rescheduleTime;

	/** Constructor. */
	public RescheduleRequestedException(String message, @Nullable Throwable cause, Instant rescheduleTime) {
		super(message, cause);
		this.rescheduleTime = rescheduleTime;
	}

	/** Constructor. */
	public RescheduleRequestedException(String message, Instant rescheduleTime) {
		this(message, null, rescheduleTime);
	}

	/** Constructor. */
	public RescheduleRequestedException(Throwable cause, Instant rescheduleTime) {
		this(String.valueOf(cause.getMessage()), cause, rescheduleTime);
	}

	/** Constructor. */
	public RescheduleRequestedException(Instant rescheduleTime) {
		this("Rescheduling requested until " + rescheduleTime, rescheduleTime);
	}

	/** Returns the earliest time at which the execution should be rescheduled. */
	public Instant getRescheduleTime() {
		return rescheduleTime;
	}
}
