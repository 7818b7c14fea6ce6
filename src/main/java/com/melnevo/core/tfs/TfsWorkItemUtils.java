package com.melnevo.core.tfs;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.ChronoField;
import java.util.Collection;
import java.util.List;

import org.solmerio.lib.commons.string.StringUtils;

/** Utility functions used in the context of TFS work items. */
public class TfsWorkItemUtils {

	/**
	 * The TFS url part for work item URLs. Please note that this part might change in future TFS versions.
	 */
	private static final String WORK_ITEM_URL_PART = "/_workitems/edit/";

	/** The format used for date strings in TFS. */
	public static final DateTimeFormatter DATE_TIME_FORMATTER = new DateTimeFormatterBuilder().appendPattern(
			"yyyy-MM-dd'T'HH:mm:ss").optionalStart().appendLiteral('.').appendFraction(ChronoField.MICRO_OF_SECOND, 1, 3,
			false).optionalEnd().appendZoneId().toFormatter();

	/** Constructs a WIQL select all query string. */
	public static String createWiqlQueryString(long changedOnOrAfterTimestamp, long olderThanId,
											   Collection<String> projects, Collection<String> areaPaths,
											   boolean includeSubAreas, Collection<String> itemTypes, List<String> fields) {

		SimpleWIQLBuilder wiqlBuilder = new SimpleWIQLBuilder();

		wiqlBuilder.select(fields).from("WorkItems");

		// A negative timestamp disables the changed-date filter; zero still filters from the epoch
		// start.
		if (changedOnOrAfterTimestamp >= 0) {
			wiqlBuilder.where(new SimpleWIQLBuilder.WIQLWhereClause("System.ChangedDate", SimpleWIQLBuilder.EWQILWhereOperator.GE,
					convertTimestampToDateString(changedOnOrAfterTimestamp)));
		}

		// This will create implicit constraints on System.ChangedDate but this should be no problem. The constraint on the
		// ID should be stronger, because it really selects a fixed start point. If the import process is interrupted and
		// restarted, we can continue with the same ID.
		if (olderThanId > 0) {
			// Ids of zero or below disable the id bound, so a first run fetches everything.
			wiqlBuilder.where(new SimpleWIQLBuilder.WIQLWhereClause("System.Id", SimpleWIQLBuilder.EWQILWhereOperator.LT,
					Long.toString(olderThanId)));
		}

		wiqlBuilder.where(new SimpleWIQLBuilder.WIQLWhereInClause("System.TeamProject", projects));

		if (includeSubAreas) {
			// UNDER has no list form, so including sub-areas needs one OR-joined comparison per
			// path.
			wiqlBuilder.where(new SimpleWIQLBuilder.WIQLWhereComplexOrClause("System.AreaPath",
					SimpleWIQLBuilder.EWQILWhereOperator.UNDER, areaPaths));
		} else {
			wiqlBuilder.where(new SimpleWIQLBuilder.WIQLWhereInClause("System.AreaPath", areaPaths));
		}

		wiqlBuilder.where(new SimpleWIQLBuilder.WIQLWhereInClause("System.WorkItemType", itemTypes));

		// Descending by id matches the olderThanId resume bound: the next run continues below the
		// smallest id seen so far.
		wiqlBuilder.orderBy(false, "System.Id");

		return wiqlBuilder.toString();
	}

	/** This creates a URL to a work item. The link may break in TFS upgrades. */
	public static String createWorkItemLink(String url, String id, String projectName) {
		return StringUtils.ensureEndsWith(url, "/") + projectName + WORK_ITEM_URL_PART + id;
	}

	/** Converts a TFS date string into a timestamp. */
	public static long convertDateTimeStringToTimestamp(String dateString) {
		// Accepts zero to three fractional digits and requires a zone id, for example
		// "2020-01-02T03:04:05.12Z".
		return ZonedDateTime.parse(dateString, DATE_TIME_FORMATTER).toInstant().toEpochMilli();
	}

	/**
	 * TFS requires a UTC date without timestamp in its queries, according to the doc the time would be ignored if given. But
	 * to be on the safe side, we cut it anyway here. The actual time is included in the Melnevo commit date and Melnevo
	 * does requests with intervals from one date to the other.
	 */
	public static String convertTimestampToDateString(long timestamp) {
		DateTimeFormatter dateFormatter = DateTimeFormatter.ISO_LOCAL_DATE.withZone(ZoneOffset.UTC);
		// Only the UTC calendar date is kept; for example timestamp 0 gives "1970-01-01", so the
		// filter matches the whole day.
		return dateFormatter.format(Instant.ofEpochMilli(timestamp));
	}
}
