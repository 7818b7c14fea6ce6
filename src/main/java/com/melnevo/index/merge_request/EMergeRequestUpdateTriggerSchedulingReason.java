package com.melnevo.index.merge_request;

import org.jspecify.annotations.Nullable;

/**
 * Why a merge request update trigger was scheduled. The reason is written into the job's scheduling reason text (see
 * {@link #format(Object)}) and recovered from it by {@link #fromString(String)}.
 */
public enum EMergeRequestUpdateTriggerSchedulingReason {

	/** A webhook event of the code collaboration platform reported a change of the merge request. */
	WEBHOOK_RECEIVED("Webhook received for merge request %s"),

	/** A vote on the merge request was explicitly requested. */
	FORCE_VOTE("Forced vote on merge request %s"),

	/** A vote that was postponed until the source branch was analyzed is now consumed. */
	POSTPONED_VOTE("Consuming postponed vote on merge request %s"),

	/** Any scheduling reason not written by {@link #format(Object)}. */
	OTHER("%s");

	/** The scheduling reason text, with a placeholder for the merge request ID. */
	private final String template;

	EMergeRequestUpdateTriggerSchedulingReason(String template) {
		this.template = template;
	}

	/** Returns the scheduling reason text for the merge request with the given ID. */
	public String format(Object mergeRequestId) {
		return template.formatted(mergeRequestId);
	}

	/** Returns the reason whose text the given scheduling reason is, or {@link #OTHER}. */
	public static EMergeRequestUpdateTriggerSchedulingReason fromString(@Nullable String schedulingReason) {
		if (schedulingReason != null) {
			for (EMergeRequestUpdateTriggerSchedulingReason reason : values()) {
				String prefix = reason.template.substring(0, reason.template.indexOf("%s"));
				if (reason != OTHER && schedulingReason.startsWith(prefix)) {
					return reason;
				}
			}
		}
		return OTHER;
	}
}
