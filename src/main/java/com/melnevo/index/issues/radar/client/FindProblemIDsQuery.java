/*
 * Builds the JSON body for Radar's problem search, which selects problems by component name,
 * creation and modification time, and keywords. idsOfIssuesChangedAfter drives a QueryBuilder. The
 * builder keeps rowLimit, idsOnly and keywords itself and passes component and date criteria to
 * its own FindProblemsQueryAttributes. build() then copies everything into the Jackson-annotated
 * fields of a new query.
 */
package com.melnevo.index.issues.radar.client;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Radar selectProblem/problem API
 */
public class FindProblemIDsQuery {

	/**
	 * The object structure in JSON looks like this:
	 * <code>
	 * {
	 * problem {
	 * idsOnly: true,
	 * rowLimit: -1,
	 * component : {...}
	 * lastModifiedAt: {...},
	 * createdAt: {...},
	 * keyword: ["keyword"]
	 * }
	 * }
	 * </code>
	 */
	@SuppressWarnings("unused")
	@JsonProperty
	private boolean idsOnly;

	/**
	 * Set from the builder, where it defaults to -1 unless withRowLimit is called.
	 */
	@SuppressWarnings("unused")
	@JsonProperty
	private int rowLimit;

	/**
	 * Serialized under the singular JSON name keyword; the builder sets it to null when no
	 * keywords were given.
	 */
	@JsonProperty("keyword")
	private @Nullable List<String> keywords;

	@SuppressWarnings("unused")
	@JsonProperty
	private @Nullable ComponentQuery component;

	@SuppressWarnings("unused")
	@JsonProperty
	private @Nullable Map<ERadarOperatorKey, String> createdAt;

	/**
	 * Filled from the attributes' modifiedAt entry, so the internal key and this JSON name differ
	 * on purpose.
	 */
	@SuppressWarnings("unused")
	@JsonProperty
	private @Nullable Map<ERadarOperatorKey, String> lastModifiedAt;

	private FindProblemIDsQuery(@Nullable ComponentQuery component, @Nullable Map<ERadarOperatorKey, String> createdAt,
								@Nullable Map<ERadarOperatorKey, String> lastModifiedAt, int rowLimit,
								boolean idsOnly, @Nullable List<String> keywords) {
		this.component = component;
		this.createdAt = createdAt;
		this.idsOnly = idsOnly;
		this.keywords = keywords;
		this.lastModifiedAt = lastModifiedAt;
		this.rowLimit = rowLimit;
	}

	/**
	 * One operator serves both date bounds, so inclusiveDateMatching=true gives gte for createdAt
	 * and lastModifiedAt alike. The keyword set is copied into a list, and an empty set ends up as
	 * null. The row limit stays at -1.
	 */
	public static FindProblemIDsQuery idsOfIssuesChangedAfter(String componentName, long minCreationTimestamp,
															  long modifiedTimestamp, Set<String> keywords, boolean inclusiveDateMatching) {
		QueryBuilder builder = new QueryBuilder();

		ERadarOperatorKey timestampOperator = createDateGreaterThanOperator(inclusiveDateMatching);

		return builder
				.withIdsOnly()
				.withCreatedAt(timestampOperator, minCreationTimestamp)
				.withLastModifiedAt(timestampOperator, modifiedTimestamp)
				.withComponentNameLike(componentName)
				.withKeywords(new ArrayList<>(keywords))
				.build();
	}

	/**
	 * true selects GREATER_THAN_OR_EQUAL ("gte") and false selects GREATER_THAN ("gt").
	 */
	private static ERadarOperatorKey createDateGreaterThanOperator(boolean inclusiveDateMatching) {
		if (inclusiveDateMatching) {
			return ERadarOperatorKey.GREATER_THAN_OR_EQUAL;
		}
		return ERadarOperatorKey.GREATER_THAN;
	}

	public static class ComponentQuery {
		/**
		 * The object structure in json looks like this:
		 * <code>
		 * component: {
		 * name: {
		 * like: "component name"
		 * }
		 * }
		 * </code>
		 */
		@SuppressWarnings("unused")
		@JsonProperty(value = "name")
		private Map<ERadarOperatorKey, String> componentNameComparison;

		public ComponentQuery(Map<ERadarOperatorKey, String> componentNameComparison) {
			this.componentNameComparison = componentNameComparison;
		}
	}

	public static class QueryBuilder {

		private boolean idsOnly;

		private int rowLimit = -1;

		private @Nullable List<String> keywords;

		/**
		 * Holds the component and date criteria for this builder only; build() reads them through
		 * the getters, which return null for criteria never added.
		 */
		private final FindProblemsQueryAttributes queryAttributes = new FindProblemsQueryAttributes();

		public FindProblemIDsQuery build() {
			return new FindProblemIDsQuery(queryAttributes.getComponentQuery(), queryAttributes.getCreatedAtQuery(),
					queryAttributes.getModifiedAtQuery(), rowLimit, idsOnly, keywords);
		}

		public QueryBuilder withRowLimit(int rowLimit) {
			this.rowLimit = rowLimit;
			return this;
		}

		public QueryBuilder withIdsOnly() {
			idsOnly = true;
			return this;
		}

		/**
		 * An empty list is stored as null, the same as never calling this method. A non-empty list
		 * is kept as the given reference.
		 */
		public QueryBuilder withKeywords(List<String> keywords) {
			if (keywords.isEmpty()) {
				this.keywords = null;
			} else {
				this.keywords = keywords;
			}
			return this;
		}

		public QueryBuilder withComponentNameLike(String componentName) {
			queryAttributes.addComponentNameQuery(ERadarOperatorKey.LIKE, componentName);
			return this;
		}

		/**
		 * Calls with different operators add to the same createdAt map, for example both gte and
		 * gt. Repeating an operator keeps the later timestamp.
		 */
		public QueryBuilder withCreatedAt(ERadarOperatorKey operatorKey, long timestamp) {
			queryAttributes.addCreatedAtQuery(operatorKey, timestamp);
			return this;
		}

		public QueryBuilder withLastModifiedAt(ERadarOperatorKey operatorKey, long timestamp) {
			queryAttributes.addModifiedAtQuery(operatorKey, timestamp);
			return this;
		}

	}

}
