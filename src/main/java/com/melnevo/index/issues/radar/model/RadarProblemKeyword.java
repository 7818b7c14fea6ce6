package com.melnevo.index.issues.radar.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

import org.jspecify.annotations.Nullable;

/**
 * A keyword attached to a problem.
 *
 * @param keyword the keyword
 * @param addedAt when it was attached
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record RadarProblemKeyword(@JsonProperty Keyword keyword, @JsonProperty @Nullable Date addedAt) {

	/**
	 * A Radar keyword.
	 *
	 * @param id   the keyword's ID
	 * @param name the keyword's name
	 */
	@JsonIgnoreProperties(ignoreUnknown = true)
	public record Keyword(@JsonProperty long id, @JsonProperty String name) {
	}
}
