/*
 * One entry of a problem's edit history, read from JSON with "changedAt" and "changedState"
 * renamed; only assignee may be null.
 */
package com.melnevo.index.issues.radar.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

@NullMarked
public record RadarProblemHistory(
		@JsonProperty("changedAt")
		Date changeDate,
		@JsonProperty
		RadarUser changedBy,
		@JsonProperty
		@Nullable
		RadarUser assignee,
		@JsonProperty("changedState")
		String newState,
		@JsonProperty
		RadarComponent component
) implements RadarChangeRecord {

	@Override
	public int compareTo(RadarChangeRecord o) {
		// Orders by change date alone, so equal dates compare as 0.
		return changeDate().compareTo(o.changeDate());
	}
}
