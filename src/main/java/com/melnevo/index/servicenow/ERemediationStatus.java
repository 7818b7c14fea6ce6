package com.melnevo.index.servicenow;

import org.solmerio.lib.commons.date.DateTimeUtils;

/**
 * Remediation status of an exported vulnerability item, deduced from its due date.
 */
public enum ERemediationStatus {

	/** The due date lies in the future. */
	WITHIN_TARGET,

	/** The due date has passed. */
	TARGET_MISSED;

	/** Returns the status for an item that is due at the given timestamp (milliseconds since epoch). */
	public static ERemediationStatus deduceFromDueDate(long dueDate) {
		if (dueDate < DateTimeUtils.now().toEpochMilli()) {
			return TARGET_MISSED;
		}
		return WITHIN_TARGET;
	}
}
