package com.melnevo.index.issues.radar.client;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The classification of a Radar problem; the JSON names are the values Radar expects.
 */
public enum ERadarProblemClassification {

	/** A security issue. */
	@JsonProperty("Security")
	SECURITY,

	/** A crash, hang or data loss. */
	@JsonProperty("Crash/Hang/Data Loss")
	CRASH_HANG_DATA_LOSS,

	/** A power consumption issue. */
	@JsonProperty("Power")
	POWER,

	/** A performance issue. */
	@JsonProperty("Performance")
	PERFORMANCE,

	/** A user interface or usability issue. */
	@JsonProperty("UI/Usability")
	UI_USABILITY,

	/** A serious bug. */
	@JsonProperty("Serious Bug")
	SERIOUS_BUG,

	/** Any other bug. */
	@JsonProperty("Other Bug")
	OTHER_BUG,

	/** A new feature. */
	@JsonProperty("Feature (New)")
	FEATURE,

	/** An enhancement of an existing feature. */
	@JsonProperty("Enhancement")
	ENHANCEMENT,

	/** A task. */
	@JsonProperty("Task")
	TASK
}
