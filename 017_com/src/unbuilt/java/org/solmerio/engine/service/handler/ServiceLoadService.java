package org.solmerio.engine.service.handler;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.index.service_log.ServiceLoadIndex;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.Period;
import java.time.ZoneId;
import java.time.temporal.TemporalAmount;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import com.melnevo.service.base.ApiBase;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.date.DurationUtils;

/** Global service to provide information about the load for this instance. */
@Path("api/service-load")
public class ServiceLoadService extends ApiBase {

	/**
	 * The time spans in which the report will be calculated. Text describing the timespan first, then the duration from
	 * now(). The longest time period comes last and is used to load the data for all reports.
	 */
	public static final PairList<String, TemporalAmount> REPORT_DURATIONS = new PairList<>();

	static {
		// The order matters: getServiceLoad loads data once using the last entry, so it must stay
		// the longest span or shorter-than-listed data will be missing from the longer reports.
		REPORT_DURATIONS.add("Last 24 hours", Duration.ofHours(24));
		REPORT_DURATIONS.add("Last week", DurationUtils.ONE_WEEK);
		REPORT_DURATIONS.add("Last 30 days", Period.ofDays(30));
		REPORT_DURATIONS.add("Last 90 days", Period.ofDays(90));
		REPORT_DURATIONS.add("Last year", DurationUtils.ONE_YEAR);
	}

	/** Returns a list of load profiles based on the finer-grained service load data in the service load index */
	@GET
	@Operation(summary = "Service-Load information", description = "Returns information about service load.")
	@RequiresGlobalPermission(EGlobalPermission.VIEW_SYSTEM_STATUS)
	public List<LoadProfile> getServiceLoad() throws StorageException {
		ServiceLoadIndex serviceLoadIndex = openGlobalIndex(ServiceLoadIndex.class);
		// Only the last, longest duration is used for the query; every shorter report filters this
		// one result set again in buildLoadProfile.
		TemporalAmount duration = REPORT_DURATIONS.getSecond(REPORT_DURATIONS.size() - 1);
		List<ServiceLoadIndex.ServiceLoadEntry> serviceLoadData = serviceLoadIndex
				.getLoadEntriesSince(DateTimeUtils.zonedNow().minus(duration).toInstant().toEpochMilli());

		List<LoadProfile> result = new ArrayList<>();
		for (int i = 0; i < REPORT_DURATIONS.size(); i++) {
			result.add(buildLoadProfile(REPORT_DURATIONS.getFirst(i), REPORT_DURATIONS.getSecond(i), serviceLoadData));
		}
		return result;
	}

	/** Returns a load profile for 24 hours, maximum and average distribution across the day. */
	private static LoadProfile buildLoadProfile(String name, TemporalAmount duration,
			List<ServiceLoadIndex.ServiceLoadEntry> serviceLoadData) {
		int[] hourMaximum = new int[24];
		int[] hourSumServiceCalls = new int[24];
		int[] hourSumMinuteIntervals = new int[24];
		// The threshold is computed per profile from a fresh now(), slightly later than the
		// query's cutoff, so the loaded data always covers it.
		long threshold = DateTimeUtils.zonedNow().minus(duration).toInstant().toEpochMilli();
		for (ServiceLoadIndex.ServiceLoadEntry entry : serviceLoadData) {
			if (entry.getTimestamp() < threshold) {
				continue;
			}

			// Entries from all days fold into the same 24 hourly buckets, e.g. 09:15 on two
			// different days both land in bucket 9.
			int hour = determineHour(entry.getTimestamp());
			hourMaximum[hour] = Math.max(hourMaximum[hour], entry.getMaxServiceCalls());

			// Sums are ints; summing many entries over long spans can overflow without any check.
			hourSumServiceCalls[hour] += entry.getSumServiceCalls();
			hourSumMinuteIntervals[hour] += entry.getNumMinuteIntervals();
		}

		int[] hourAverage = new int[24];
		for (int i = 0; i < hourSumServiceCalls.length; i++) {
			// An hour with no entries in range has zero intervals and gets average 0 instead of
			// dividing by zero.
			if (hourSumMinuteIntervals[i] == 0) {
				hourAverage[i] = 0;
			} else {
				// Integer division truncates, e.g. 125 calls over 60 minute intervals gives an
				// average of 2.
				hourAverage[i] = hourSumServiceCalls[i] / hourSumMinuteIntervals[i];
			}
		}
		return new LoadProfile(name, hourMaximum, hourAverage);
	}

	/**
	 * Converts milliseconds to the hours of the day in the current timezone. Ignores day, month, year to build data
	 * across days.
	 */
	private static int determineHour(long timestamp) {
		// Hours follow the server's default time zone, so the same data yields shifted profiles if
		// that zone changes.
		return LocalDateTime.ofInstant(Instant.ofEpochMilli(timestamp), ZoneId.systemDefault()).getHour();
	}

	/**
	 * Typed format for a service load profile across twenty four hours. Is serialized as JSON to the frontend
	 */
	public static class LoadProfile {

		/** Describes the load profile */
		@JsonProperty("description")
		private final String description;

		/** Maximum of the number of service calls in a minute per hour across all days within the this time period */
		@JsonProperty("hourMaximum")
		private final int[] hourMaximum;

		/** Average of the number of service calls per minute per hour across all days within the this time period */
		@JsonProperty("hourAverage")
		private final int[] hourAverage;

		private LoadProfile(String description, int[] hourMaximum, int[] hourAverage) {
			this.description = description;
			this.hourMaximum = hourMaximum;
			this.hourAverage = hourAverage;
		}
	}
}
