package com.melnevo.index.issues.radar.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

import org.jspecify.annotations.Nullable;

/**
 * One entry of a problem's description; Radar appends entries instead of replacing the description, so the text of
 * the problem at a point in time is the concatenation of all entries added until then.
 *
 * @param changeDate when the entry was added
 * @param addedBy    who added it
 * @param text       the entry's text
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record RadarProblemDescription(@JsonProperty("addedAt") Date changeDate,
		@JsonProperty @Nullable RadarUser addedBy, @JsonProperty String text) implements RadarChangeRecord {

	/** Orders entries chronologically by their date. */
	@Override
	public int compareTo(RadarChangeRecord other) {
		return changeDate().compareTo(other.changeDate());
	}
}
