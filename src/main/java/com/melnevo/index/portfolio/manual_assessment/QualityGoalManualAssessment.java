/*
 * Holds one manual assessment of a quality goal as immutable, serializable data: a rating, a
 * creation time, a start and end time, a summary and a description.
 */
package com.melnevo.index.portfolio.manual_assessment;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.portfolio.EQualityGoalAssessment;

import java.io.Serializable;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Manual assessment of a single quality goal.
 */
@IndexValueClass(containedInBackup = true)
public record QualityGoalManualAssessment(
		@JsonProperty("assessment") EQualityGoalAssessment assessment,
		@JsonProperty("createdAt") long createdAt,
		@JsonProperty("startTime") long startTime,
		@JsonProperty("endTime") long endTime,
		@JsonProperty("summary") String summary,
		@JsonProperty("description") String description
) implements Serializable {
	/**
	 * Pins the Java serialization version for stored instances of this record.
	 */
	private static final long serialVersionUID = 1L;
}
