package com.melnevo.index.issues.radar.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

/**
 * The token that Radar's sign-on returns to authenticate further requests.
 *
 * @param accessToken the token
 * @param expiresAt   when the token expires
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record RadarAuthenticationToken(@JsonProperty String accessToken, @JsonProperty Date expiresAt) {
}
