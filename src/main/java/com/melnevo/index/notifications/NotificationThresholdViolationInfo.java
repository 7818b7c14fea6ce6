package com.melnevo.index.notifications;

import org.jspecify.annotations.Nullable;

/**
 * The result of checking a notification rule at a commit: whether its threshold is violated and, if so, by which
 * metric value.
 *
 * @param violated      whether the threshold is violated.
 * @param metricName    the checked metric, <code>null</code> if the rule did not apply.
 * @param uniformPath   the path the metric was read for, <code>null</code> if the rule did not apply.
 * @param value         the value compared with the threshold.
 * @param threshold     the threshold, <code>null</code> if none applied.
 * @param thresholdType what was compared.
 */
public record NotificationThresholdViolationInfo(boolean violated, @Nullable String metricName,
		@Nullable String uniformPath, double value, @Nullable Double threshold,
		@Nullable ENotificationThresholdType thresholdType) {

	/** Returns the info for a rule that does not apply (e.g. to another project), which is never violated. */
	public static NotificationThresholdViolationInfo createNoMatchInfo() {
		return new NotificationThresholdViolationInfo(false, null, null, 0, null, null);
	}

	/** Returns whether the threshold is violated. */
	public boolean isViolated() {
		return violated;
	}

	/** Returns a short description of the violation for notification mails. */
	public String getDescription() {
		String path = uniformPath == null || uniformPath.isEmpty() ? "the project" : "'" + uniformPath + "'";
		String description = "Metric '" + metricName + "' of " + path + " has " + describeValue() + " " + value;
		if (threshold != null) {
			description += " (threshold " + threshold + ")";
		}
		return description;
	}

	private String describeValue() {
		if (thresholdType == ENotificationThresholdType.VALUE || thresholdType == null) {
			return "the value";
		}
		return "a " + thresholdType.name().toLowerCase() + " rating with value";
	}
}
