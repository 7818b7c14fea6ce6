package com.melnevo.index.issues.radar.client;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.issues.radar.model.RadarQuery;

import java.time.Instant;
import java.time.ZonedDateTime;
import java.util.HashMap;
import java.util.Map;

import org.solmerio.lib.commons.date.DateTimeUtils;

/**
 * Body of Radar's problem search that finds the IDs of the problems matching the criteria of a saved
 * {@link RadarQuery} and last modified after a point in time.
 */
public class RadarFindProblemIdsQuery {

	/** Only the problem IDs are requested. */
	@JsonProperty
	private final boolean idsOnly = true;

	/** No limit on the number of rows. */
	@JsonProperty
	private final int rowLimit = -1;

	/** The modification date condition, e.g. {@code {"gt": "2019-08-09T09:05:12+0200"}}. */
	@JsonProperty
	private final Map<ERadarOperatorKey, String> lastModifiedAt;

	/** The criteria of the saved query, without a modification date condition of its own. */
	private final Map<String, Object> criteria;

	private RadarFindProblemIdsQuery(Map<String, Object> criteria, Map<ERadarOperatorKey, String> lastModifiedAt) {
		this.criteria = criteria;
		this.lastModifiedAt = lastModifiedAt;
	}

	/**
	 * Creates the query for the problems matching the saved query that were modified after the given
	 * epoch-millisecond timestamp, or at it if {@code inclusiveDateMatching} is set.
	 */
	public static RadarFindProblemIdsQuery idsOfProblemsChangedAfter(RadarQuery radarQuery,
			long minModificationTimestamp, boolean inclusiveDateMatching) {
		Map<String, Object> criteria = new HashMap<>(radarQuery.criteria());
		criteria.remove("lastModifiedAt");
		criteria.remove("idsOnly");
		criteria.remove("rowLimit");
		ERadarOperatorKey operator = inclusiveDateMatching ? ERadarOperatorKey.GREATER_THAN_OR_EQUAL
				: ERadarOperatorKey.GREATER_THAN;
		String date = ZonedDateTime.ofInstant(Instant.ofEpochMilli(minModificationTimestamp), DateTimeUtils.getZone())
				.format(RadarClient.RADAR_DATE_FORMATTER);
		return new RadarFindProblemIdsQuery(criteria, Map.of(operator, date));
	}

	/** Returns the criteria of the saved query, which are serialized as properties of this query. */
	@JsonAnyGetter
	public Map<String, Object> getCriteria() {
		return criteria;
	}
}
