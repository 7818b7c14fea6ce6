/*
 * Maps each query operator to the JSON key Radar expects, so maps keyed by these constants
 * serialize as eq/gte/any/like/gt.
 */
package com.melnevo.index.issues.radar.client;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Key Apple's radar accepts for queries
 */
public enum ERadarOperatorKey {
	@JsonProperty("eq")
	EQUALS,
	@JsonProperty("gte")
	GREATER_THAN_OR_EQUAL,
	@JsonProperty("any")
	ANY,
	@JsonProperty("like")
	LIKE,
	@JsonProperty("gt")
	GREATER_THAN
}
