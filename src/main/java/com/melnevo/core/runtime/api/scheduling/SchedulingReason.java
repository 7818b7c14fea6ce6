package com.melnevo.core.runtime.api.scheduling;

import java.io.Serial;
import java.io.Serializable;
import java.util.Objects;

/**
 * The human-readable reason why a job was scheduled, shown in the job queue and the worker logs.
 *
 * @param reason the reason
 */
public record SchedulingReason(String reason) implements Serializable {

	@Serial
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public SchedulingReason {
		Objects.requireNonNull(reason, "reason");
	}

	/** Returns the reason with the given text. */
	public static SchedulingReason of(String reason) {
		return new SchedulingReason(reason);
	}

	/** Returns the reason for a job scheduled because a webhook with the given description was received. */
	public static SchedulingReason forWebhook(String description) {
		return new SchedulingReason("Webhook received: " + description);
	}

	/**
	 * Returns the reason for a job scheduled because a webhook with the given description was received; for a merge
	 * request from another repository (e.g. a fork) the reason says so.
	 */
	public static SchedulingReason forWebhook(String description, boolean crossRepositoryMergeRequest) {
		return forWebhook(crossRepositoryMergeRequest ? description + " (cross-repository merge request)" : description);
	}

	/** Returns the reason read back from its text (see {@link #toString()}). */
	public static SchedulingReason fromString(String reason) {
		return new SchedulingReason(reason);
	}

	@Override
	public String toString() {
		return reason;
	}
}
