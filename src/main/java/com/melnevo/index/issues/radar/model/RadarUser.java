package com.melnevo.index.issues.radar.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.jspecify.annotations.Nullable;

/**
 * A Radar user as embedded in problem responses.
 *
 * @param firstName the first name
 * @param lastName  the last name
 * @param email     the email address, which identifies the user in Melnevo
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record RadarUser(@JsonProperty @Nullable String firstName, @JsonProperty @Nullable String lastName,
		@JsonProperty String email) {
}
