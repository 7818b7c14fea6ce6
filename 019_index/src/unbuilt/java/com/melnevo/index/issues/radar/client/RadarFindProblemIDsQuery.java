package com.melnevo.index.issues.radar.client;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;
import java.time.ZonedDateTime;
import java.util.Collections;
import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/** Query used for finding problem IDs in Radar. */
public class RadarFindProblemIDsQuery {

	/** Whether only problem IDs are requested. */
	@JsonProperty
	private boolean idsOnly;

	/** Limit on the number of rows returned. */
	@JsonProperty
	private int rowLimit;

	/** List of Radar keyword ids. */
	@JsonProperty("keywordId")
	private @Nullable List<Long> keywordIds;

	/** Component, component bundle and component bundle group clauses. */
	@JsonProperty("any")
	private @Nullable List<RadarQueryClause> componentClauses;

	/**
	 * Null when unset; otherwise it bounds the creation date.
	 */
	@JsonProperty
	private @Nullable RadarQueryOperator createdAt;

	@JsonProperty
	private @Nullable RadarQueryOperator lastModifiedAt;

	/**
	 * Kept private so instances come from the builder or the factory method.
	 */
	private RadarFindProblemIDsQuery(@Nullable List<RadarQueryClause> componentClauses,
									 @Nullable RadarQueryOperator createdAt, @Nullable RadarQueryOperator lastModifiedAt, int rowLimit,
									 boolean idsOnly, @Nullable List<Long> keywordIds) {
		this.componentClauses = componentClauses;
		this.createdAt = createdAt;
		this.idsOnly = idsOnly;
		this.lastModifiedAt = lastModifiedAt;
		this.rowLimit = rowLimit;
		this.keywordIds = keywordIds;
	}

	/** Creates a query for the ids of problems that lie within the given criteria. */
	public static RadarFindProblemIDsQuery idsOfProblemsChangedAfter(List<Long> componentIds,
																	 List<Long> componentBundleIds, List<Long> componentBundleGroupIds, long minCreationTimestamp,
																	 long modifiedTimestamp, List<Long> keywordIds, boolean inclusiveDateMatching) {
		QueryBuilder builder = new QueryBuilder();

		// Both bounds honor inclusiveDateMatching: true selects greater-or-equal, false selects
		// strictly greater.
		RadarQueryOperator createdAtOperator = createDateGreaterThanOperator(minCreationTimestamp, inclusiveDateMatching);
		RadarQueryOperator modifiedOperator = createDateGreaterThanOperator(modifiedTimestamp, inclusiveDateMatching);

		return builder.withIdsOnly().withCreatedAt(createdAtOperator).withLastModifiedAt(modifiedOperator)
				.withComponentIds(componentIds).withComponentBundleIds(componentBundleIds)
				.withComponentBundleGroupIds(componentBundleGroupIds).withKeywordIds(keywordIds).build();
	}

	private static RadarQueryOperator createDateGreaterThanOperator(long timestamp, boolean inclusiveDateMatching) {
		String date = toISOString(timestamp);
		if (inclusiveDateMatching) {
			return RadarQueryOperator.greaterThanOrEqual(date);
		} else {
			return RadarQueryOperator.greaterThan(date);
		}
	}

	private static @NonNull String toISOString(long timestamp) {
		// Uses the zone from DateTimeUtils, so the offset in the output depends on that setting.
		ZonedDateTime date = ZonedDateTime.ofInstant(Instant.ofEpochMilli(timestamp), DateTimeUtils.getZone());

		return date.format(RadarClient.RADAR_DATE_FORMATTER);
	}

	/** Builder for the 'find problem id'-Radar API */
	public static class QueryBuilder {

		private boolean idsOnly;

		/**
		 * Stays -1 unless withRowLimit is called; the factory method never sets it.
		 */
		private int rowLimit = -1;

		private @Nullable List<Long> keywordIds;

		private List<Long> componentIds = Collections.emptyList();

		private List<Long> componentBundleIds = Collections.emptyList();

		private List<Long> componentBundleGroupIds = Collections.emptyList();

		private @Nullable RadarQueryOperator createdAt;

		private @Nullable RadarQueryOperator lastModifiedAt;

		public RadarFindProblemIDsQuery build() {
			// All three id kinds become clauses in a single list serialized as "any"; with no ids
			// it is an empty list, not null.
			List<ComponentIdClause> componentIdClauses = CollectionUtils.map(componentIds, ComponentIdClause::new);
			List<ComponentBundleIdClause> componentBundleIdClauses =
					CollectionUtils.map(componentBundleIds, ComponentBundleIdClause::new);
			List<ComponentBundleGroupIdClause> componentBundleGroupClauses = CollectionUtils.map(componentBundleGroupIds,
					ComponentBundleGroupIdClause::new);
			List<RadarQueryClause> clauses = CollectionUtils.concatenateLists(componentIdClauses,
					componentBundleIdClauses, componentBundleGroupClauses);

			return new RadarFindProblemIDsQuery(clauses, createdAt, lastModifiedAt, rowLimit, idsOnly,
					keywordIds);
		}

		/** Sets the limit on the number of rows returned. */
		public QueryBuilder withRowLimit(int rowLimit) {
			this.rowLimit = rowLimit;
			return this;
		}

		/** Requests only problem IDs. */
		public QueryBuilder withIdsOnly() {
			this.idsOnly = true;
			return this;
		}

		/** Sets a list of Radar keyword ids. An empty list leaves the keyword ids unset. */
		public QueryBuilder withKeywordIds(List<Long> keywordIds) {
            // A null list can be left out of the JSON, while an empty one would be sent as a
            // filter that matches nothing.
            if (keywordIds.isEmpty()) {
                this.keywordIds = null;
            } else {
                this.keywordIds = keywordIds;
            }
            return this;
		}

		/** List of component IDs to use as component filter conditions */
		public QueryBuilder withComponentIds(List<Long> componentIds) {
			// Unlike the keyword ids, an empty list is kept here and simply produces no clauses.
			this.componentIds = componentIds;
			return this;
		}

		/** List of component bundles to use as bundle filter conditions */
		public QueryBuilder withComponentBundleIds(List<Long> componentBundleIds) {
			this.componentBundleIds = componentBundleIds;
			return this;
		}

		/** List of component bundles groups to use as bundle group filter conditions */
		public QueryBuilder withComponentBundleGroupIds(List<Long> componentBundleGroupIds) {
			this.componentBundleGroupIds = componentBundleGroupIds;
			return this;
		}

		/** Query operator for the Problem creation date */
		public QueryBuilder withCreatedAt(RadarQueryOperator operator) {
			this.createdAt = operator;
			return this;
		}

		/** Query operator for the Problem last modified date */
		public QueryBuilder withLastModifiedAt(RadarQueryOperator operator) {
			this.lastModifiedAt = operator;
			return this;
		}

	}
}
