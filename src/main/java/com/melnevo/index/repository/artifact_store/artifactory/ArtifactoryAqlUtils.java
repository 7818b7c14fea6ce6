/*
 * Builds Artifactory AQL query strings as hand-assembled JSON and parses the timestamps
 * Artifactory returns. createAqlQuery combines the repository filters (name patterns, path
 * patterns and repository name) with an optional modified-or-created-since filter. makeAqlQuery
 * then wraps the result in items.find(...) with a fixed include list. Every leaf condition passes
 * through makeSimpleQuery, which escapes field and value, and makeCompoundQuery joins conditions
 * with $and or $or. The one ISO offset formatter both writes query dates and reads response dates.
 */
package com.melnevo.index.repository.artifact_store.artifactory;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.jspecify.annotations.Nullable;

/**
 * Utility methods for dealing with Artifactory's API
 */
public final class ArtifactoryAqlUtils {

	/**
	 * Format for dates used in Artifactory queries.
	 */
	private static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ISO_OFFSET_DATE_TIME;

	/**
	 * Creates an AQL query for the given repository info, restricted to items
	 * changed since the given timestamp unless that timestamp is 0.
	 */
	public static String createAqlQuery(ArtifactoryRepositoryInfo repositoryInfo,
			long changedSinceTimestamp) throws StorageException {
		// A timestamp of 0 means no time restriction, so it is neither clamped nor turned into a
		// filter. Any other value is raised to the lower boundary. With a 30-day limit, a
		// timestamp from 90 days ago becomes now minus 30 days. With no limit the boundary is the
		// epoch (0), so the value stays as it is.
		if (changedSinceTimestamp != 0) {
			// Changes older than the configured maximum age are not queried.
			changedSinceTimestamp = Math.max(getLowerTimestampBoundaryForChanges(repositoryInfo),
					changedSinceTimestamp);
		}
		List<String> subQueryParts = new ArrayList<>();
		subQueryParts.add(getRepositorySpecificFilters(repositoryInfo));
		if (changedSinceTimestamp != 0) {
			subQueryParts.add(makeModifiedOrCreatedSinceQuery(changedSinceTimestamp));
		}
		return makeAqlQuery(makeAndQuery(subQueryParts));
	}

	/**
	 * Returns the earliest timestamp for which changes are queried, based on the
	 * configured maximum age of changes, or the epoch if none is configured.
	 */
	private static long getLowerTimestampBoundaryForChanges(ArtifactoryRepositoryInfo repositoryInfo) {
		return repositoryInfo.getIgnoreChangesOlderThan().map(durationBeforeNow -> DateTimeUtils.now().minus(durationBeforeNow))
				.orElse(Instant.EPOCH).toEpochMilli();
	}

	/**
	 * Name patterns are OR-ed together, and so are path patterns; both groups are AND-ed with the
	 * repository equality, which is always present. Example: names ["*.zip"], no paths and repo
	 * "libs" give {"$and": [{"name":{"$match":"*.zip"}},{"repo":{"$eq":"libs"}}]}, because a
	 * one-element $or collapses to its only part.
	 */
	private static String getRepositorySpecificFilters(ArtifactoryRepositoryInfo repositoryInfo) {
		List<String> nameSearchPatterns = repositoryInfo.getNameSearchPatterns();
		List<String> pathSearchPatterns = repositoryInfo.getPathSearchPatterns();

		List<String> subQueryParts = new ArrayList<>();
		if (!nameSearchPatterns.isEmpty()) {
			subQueryParts.add(makeOrQuery(
					CollectionUtils.map(nameSearchPatterns, pattern -> makeMatchQuery("name", pattern))));
		}
		if (!pathSearchPatterns.isEmpty()) {
			subQueryParts.add(makeOrQuery(
					CollectionUtils.map(pathSearchPatterns, pattern -> makeMatchQuery("path", pattern))));
		}
		subQueryParts.add(makeEqualQuery("repo", repositoryInfo.getRepositoryOrBucketName()));
		return makeAndQuery(subQueryParts);
	}

	private static String makeAqlQuery(String filterQuery) {
		// Result items carry only the fields named in include, so any field a caller reads must be
		// listed here.
		return "items.find(" + filterQuery + ").include(\"path\", \"name\", \"repo\", \"created\")";
	}

	private static String getTimestampAsString(long timestamp) {
		CCSMAssert.isFalse(timestamp < 0, "Timestamp for query may not be negative.");
		// Formats in the JVM default zone, but the offset is written into the string, so the
		// instant stays unambiguous.
		return DATE_FORMATTER.format(Instant.ofEpochMilli(timestamp).atZone(TimeZone.getDefault().toZoneId()));
	}

	/**
	 * A null timestamp is treated as 0, the epoch; items match when their modified or created date
	 * is strictly later.
	 */
	private static String makeModifiedOrCreatedSinceQuery(@Nullable Long timestamp) {
		if (timestamp == null) {
			timestamp = 0L;
		}
		return makeOrQuery(makeGtQuery("modified", getTimestampAsString(timestamp)),
				makeGtQuery("created", getTimestampAsString(timestamp)));
	}

	/**
	 * Selects every folder item in the given repository, with the two conditions joined by $and.
	 */
	public static String makeFetchBranchesQuery(String repository) {
		List<String> subQueryParts = new ArrayList<>();
		subQueryParts.add(makeEqualQuery("repo", repository));
		subQueryParts.add(makeEqualQuery("type", "folder"));
		return makeAqlQuery(makeAndQuery(subQueryParts));
	}

	private static String makeGtQuery(String field, String value) {
		return makeSimpleQuery("$gt", field, value);
	}

	private static String makeMatchQuery(String field, String value) {
		return makeSimpleQuery("$match", field, value);
	}

	private static String makeEqualQuery(String field, String value) {
		return makeSimpleQuery("$eq", field, value);
	}

	private static String makeSimpleQuery(String operator, String field, String value) {
		field = sanitizeUserInput(field);
		value = sanitizeUserInput(value);
		// Yields one condition object such as {"repo":{"$eq":"libs"}}.
		return "{\"" + field + "\":{\"" + StringUtils.ensureStartsWith(operator, "$") + "\":\"" + value + "\"}}";
	}

	private static String sanitizeUserInput(String value) {
		// Escape backslashes and quotes so the value cannot break out of the JSON string
		return value.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	private static String makeOrQuery(String... subQueries) {
		return makeCompoundQuery("$or", subQueries);
	}

	private static String makeOrQuery(List<String> subQueries) {
		return makeCompoundQuery("$or", subQueries.toArray(String[]::new));
	}

	private static String makeAndQuery(List<String> subQueries) {
		return makeCompoundQuery("$and", subQueries.toArray(String[]::new));
	}

	/**
	 * A null array yields an empty string, and a single element is returned unwrapped, so one-part
	 * lists add no nesting.
	 */
	private static String makeCompoundQuery(String operator, String... subQueries) {
		if (subQueries == null) {
			return "";
		}
		if (subQueries.length == 1) {
			return subQueries[0];
		}
		return "{\"" + StringUtils.ensureStartsWith(operator, "$") + "\": [" + StringUtils.concat(subQueries, ",") + "]}";
	}

	/** Parses timestamps returned by Artifactory's API. */
	public static final class TimestampDeserializer extends JsonDeserializer<Instant> {

		/**
		 * Uses the same formatter as the queries, so the text must carry an offset for
		 * Instant.from to resolve it.
		 */
		@Override
		public Instant deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
			return Instant.from(DATE_FORMATTER.parse(p.getText()));
		}
	}

	/**
	 * Throwing here makes even reflective instantiation fail.
	 */
	private ArtifactoryAqlUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

}
