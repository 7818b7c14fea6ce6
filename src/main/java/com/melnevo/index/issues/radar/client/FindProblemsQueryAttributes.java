/*
 * Collects operator-to-value criteria for the component name, creation time and modification time
 * of a Radar query, each under its own key in one map. Each add method creates its inner map on
 * first use and overwrites an earlier value for the same operator. Timestamps are converted from
 * epoch milliseconds to Radar's date text.
 */
package com.melnevo.index.issues.radar.client;

import java.time.Instant;
import java.time.ZonedDateTime;
import java.util.HashMap;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.date.DateTimeUtils;

/**
 * Helper class to generate queries for radar
 */
public class FindProblemsQueryAttributes {

	private final Map<String, Map<ERadarOperatorKey, String>> attributes = new HashMap<>();

	private static final String CREATED_AT = "createdAt";

	private static final String MODIFIED_AT = "modifiedAt";

	private static final String COMPONENT = "component";

	public void addCreatedAtQuery(ERadarOperatorKey operatorKey, long timestamp) {
		attributes.putIfAbsent(CREATED_AT, new HashMap<>());
		attributes.get(CREATED_AT).put(operatorKey, toISOString(timestamp));
	}

	public void addModifiedAtQuery(ERadarOperatorKey operatorKey, long timestamp) {
		attributes.putIfAbsent(MODIFIED_AT, new HashMap<>());
		attributes.get(MODIFIED_AT).put(operatorKey, toISOString(timestamp));
	}

	public void addComponentNameQuery(ERadarOperatorKey operatorKey, String componentName) {
		attributes.putIfAbsent(COMPONENT, new HashMap<>());
		attributes.get(COMPONENT).put(operatorKey, componentName);
	}

	/**
	 * Returns the live inner map, not a copy, or null if no creation criterion was added.
	 */
	public @Nullable Map<ERadarOperatorKey, String> getCreatedAtQuery() {
		return attributes.getOrDefault(CREATED_AT, null);
	}

	public @Nullable Map<ERadarOperatorKey, String> getModifiedAtQuery() {
		return attributes.getOrDefault(MODIFIED_AT, null);
	}

	/**
	 * Wraps the same inner map rather than a copy, so a later addComponentNameQuery still changes
	 * a ComponentQuery that was already returned.
	 */
	public FindProblemIDsQuery.@Nullable ComponentQuery getComponentQuery() {
		if (!attributes.containsKey(COMPONENT)) {
			return null;
		}

		return new FindProblemIDsQuery.ComponentQuery(attributes.get(COMPONENT));
	}

	private static @NonNull String toISOString(long timestamp) {
		// The instant is placed in the zone from DateTimeUtils.getZone() before formatting, so the
		// text depends on that zone.
		ZonedDateTime date = ZonedDateTime.ofInstant(Instant.ofEpochMilli(timestamp), DateTimeUtils.getZone());
		return date.format(RadarClient.RADAR_DATE_FORMATTER);
	}

}
