package com.melnevo.index.quality_report.retrospective;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.quality_report.QualityArtifactProfile;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.QueryParam;

import java.io.Serializable;
import java.time.LocalDate;
import java.time.ZonedDateTime;

import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

@IndexValueClass(containedInBackup = true)
@SuppressWarnings("javadoc")
public class RetrospectiveSchedule implements Serializable {

	private static final long serialVersionUID = 1L;

	/** For example if this is 3 and the unit is MONTH, a retrospective should be generated every three months */
	@QueryParam("number")
	@JsonProperty
	private int number;

	@Parameter(required = true)
	@QueryParam("unit")
	@JsonProperty(required = true)
	private ERetrospectiveScheduleUnit unit;

	/**
	 * The timestamp that the next retrospective will be generated with. Must be a whole hour for the schedule to be
	 * valid.
	 */
	@QueryParam("end-timestamp")
	@JsonProperty
	private long endTimestamp;

	public RetrospectiveSchedule() {
	}

	public RetrospectiveSchedule(int number, ERetrospectiveScheduleUnit unit, long endTimestamp) {
		this.number = number;
		this.unit = unit;
		this.endTimestamp = endTimestamp;
	}

	public RetrospectiveSchedule(RetrospectiveSchedule other) {
		this(other.number, other.unit, other.endTimestamp);
	}

	public long getEndTimestamp() {
		return endTimestamp;
	}

	public void setEndTimestamp(long endTimestamp) {
		this.endTimestamp = endTimestamp;
	}

	public void assertScheduleIsValid() throws IllegalArgumentException {
		// Zero or a negative number would make the start and next due times equal or reversed and
		// would divide by zero when counting retrospectives.
		if (number <= 0) {
			throw new IllegalArgumentException("Repetition must be set to a positive number.");
		}
		if (unit == null) {
			throw new IllegalArgumentException("Schedule unit must be set.");
		}
		ZonedDateTime end = DateTimeUtils.atZone(endTimestamp);
		// Checked in the zone used by DateTimeUtils.atZone, so a whole hour means whole in that
		// zone.
		if (end.getMinute() != 0 || end.getSecond() != 0 || end.getNano() != 0) {
			throw new IllegalArgumentException("End timestamp must be a whole hour. Had " + end.getMinute()
					+ " minutes, " + end.getSecond() + " seconds and " + end.getNano() + " nanoseconds.");
		}
	}

	public QualityArtifactProfile.QualityArtifactPointInTime calculateStartTimeAsPointInTime() {
		return new QualityArtifactProfile.QualityArtifactPointInTime(
				QualityArtifactProfile.EQualityArtifactBaselineType.TIMESTAMP, calculateStartTime(), null);
	}

	/**
	 * Looks at endTimestamp on this object and adds number*unit to it. Does not modify this object.
	 */
	public long calculateNextDueTimestamp() {
		ZonedDateTime currentEndTimeZoned = DateTimeUtils.atZone(this.endTimestamp);
		// Adding in zoned time keeps calendar units exact across month lengths and daylight saving
		// shifts, for example the last day of January plus one month gives the last day of
		// February.
		return currentEndTimeZoned.plus(this.number, this.unit.toChronoUnit()).toInstant().toEpochMilli();
	}

	/**
	 * Changes endTimestamp on this object to calculateNextDueTimestamp()
	 *
	 * @return previous endTimestamp
	 */
	public long adjustToNextRetrospectiveEndTime() {
		long previousEndTimestamp = endTimestamp;
		endTimestamp = calculateNextDueTimestamp();
		return previousEndTimestamp;
	}

	/**
	 * Looks at endTimestamp on this object and subtracts number*unit from it. Does not modify this object.
	 */
	public long calculateStartTime() {
		ZonedDateTime currentEndTimeZoned = DateTimeUtils.atZone(this.endTimestamp);
		// Requires a non-null unit; this is the mirror of the next due time, one interval before
		// the end.
		return currentEndTimeZoned.minus(this.number, this.unit.toChronoUnit()).toInstant().toEpochMilli();
	}

	/**
	 * @return the number of retros that should be generated for the time gap between the end timestamp and the given
	 * current time. Values are rounded toward zero. Returns negative values if the current time is before the end
	 * timestamp.
	 */
	public long getNumberOfRetrosToGenerate(long currentTime) {
		assertScheduleIsValid();

		// Counting uses calendar dates, so the time of day is ignored. For example with number 3
		// and unit MONTH, an end on the first of January and a current date on the twentieth of
		// July give 6 months, so 2 retrospectives.
		LocalDate currentEndTimeLocal = DateTimeUtils.atZone(this.endTimestamp).toLocalDate();
		LocalDate currentTimeLocal = DateTimeUtils.atZone(currentTime).toLocalDate();
		return unit.toChronoUnit().between(currentEndTimeLocal, currentTimeLocal) / number;
	}

	/**
	 * Will change the endTimestamp of this object so that it only generates at most
	 * <code>maxNumberOfRetrosToGenerate</code> retros. This is useful for the case where a lot of time has passed
	 * between this object's end timestamp and the calling context, but instead of capturing all in-between retros only
	 * the most recent ones should be created.
	 */
	public void limitRetrosToGenerate(long currentTime, long maxNumberOfRetrosToGenerate) {
		// get all retros that need to be generated for the time between the schedule's end timestamp and the given
		// current time.
		long numberOfRetrosToGenerate = getNumberOfRetrosToGenerate(currentTime);
		// Example: 10 due with a maximum of 3 gives 7 to skip; the end then moves forward by 7
		// intervals so only the last 3 remain.
		long retrosToSkip = numberOfRetrosToGenerate - maxNumberOfRetrosToGenerate;
		if (retrosToSkip <= 0) {
			// we are already below the required number so no need to do anything
			return;
		}

		ZonedDateTime currentEndTimeZoned = DateTimeUtils.atZone(this.endTimestamp);
		// The end moves by whole intervals, so the remaining retrospectives keep the original
		// schedule grid.
		this.endTimestamp = currentEndTimeZoned
				.plus(retrosToSkip * this.number, this.unit.toChronoUnit())
				.toInstant().toEpochMilli();
	}

}
