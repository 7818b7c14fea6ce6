package com.melnevo.index.portfolio;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;
import java.time.LocalDate;

import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * A point in time or time span that can be resolved to milliseconds when evaluating portfolio entries.
 * <p>
 * Concrete timestamps keep their epoch milliseconds. Timespans describe a relative duration like
 * "last 7 days". Evaluation resolves the timespan relative to the start of the current day in the
 * application time zone and subtracts the given number of days from there. This means the timespan
 * start does not change from one evaluation to the next on the same calendar day.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({
		@JsonSubTypes.Type(name = "TIMESTAMP", value = IPortfolioPointInTime.TimestampPointInTime.class),
		@JsonSubTypes.Type(name = "TIMESPAN", value = IPortfolioPointInTime.TimespanPointInTime.class)})
@IndexValueClass(containedInBackup = true)
public sealed interface IPortfolioPointInTime extends Serializable
		permits IPortfolioPointInTime.TimestampPointInTime, IPortfolioPointInTime.TimespanPointInTime {

	/** JSON property name of the value of a point in time. */
	String VALUE_PROPERTY = "value";

	/** Resolves this point in time to epoch milliseconds in relation to the current date. */
	long resolveToEpochMs();

	/** A concrete point in time represented by epoch milliseconds. */
	@IndexValueClass(containedInBackup = true)
	record TimestampPointInTime(@JsonProperty("value") long value) implements IPortfolioPointInTime {

		@Override
		public long resolveToEpochMs() {
			return value;
		}

		@Override
		@JsonProperty("value")
		public long value() {
			return value;
		}
	}

	/**
	 * A relative time span represented by a number of days. This is always relative to the current date, so the
	 * same timespan will resolve to different timestamps on different days. A non-positive number of days resolves
	 * to the current time.
	 */
	@IndexValueClass(containedInBackup = true)
	record TimespanPointInTime(@JsonProperty("value") long value) implements IPortfolioPointInTime {

		@Override
		public long resolveToEpochMs() {
			// Zero or negative days mean "now" rather than a start of day in the future.
			if (value <= 0) {
				return DateTimeUtils.getClock().millis();
			}
			// Example: value 7 on any time of a given day resolves to midnight seven days earlier
			// in the application zone, so repeated evaluations that day yield the same timestamp.
			long startOfDay = LocalDate.now(DateTimeUtils.getClock())
					.minusDays(value)
					.atStartOfDay(DateTimeUtils.getZone())
					.toInstant()
					.toEpochMilli();
			// Clamped to at least 1 so a very large day count never yields zero or a negative
			// timestamp.
			return Math.max(1L, startOfDay);
		}

		@Override
		@JsonProperty("value")
		public long value() {
			return value;
		}
	}

}
