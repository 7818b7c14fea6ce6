package com.melnevo.service.system;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.index.usage_data.EUserActivityPeriods;
import com.melnevo.index.service_log.ServiceLoadIndex;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.date.DateTimeUtils;

/**
 * REST API for an overview on the service load.
 */
@Path("api/service-load")
public class ServiceLoadService extends ApiBase {

	/**
	 * Create different time profiles of the service load.
	 */
	@GET
	@Operation(summary = "Service-Load information", description = "Returns information about service load.")
	@RequiresGlobalPermission(EGlobalPermission.VIEW_SYSTEM_STATUS)
	public List<LoadProfile> getServiceLoad() throws StorageException {
		ServiceLoadIndex serviceLoadIndex = openGlobalIndex(ServiceLoadIndex.class);

		List<EUserActivityPeriods> periods = Arrays.asList(EUserActivityPeriods.values());
		// Data is fetched once for the last period, assumed to be the longest, and each profile
		// then filters it by its own threshold.
		List<ServiceLoadIndex.ServiceLoadEntry> serviceLoadData = serviceLoadIndex.getLoadEntriesSince(
				DateTimeUtils.zonedNow().minus(periods.getLast().getAmount()).toInstant().toEpochMilli());

		List<LoadProfile> result = new ArrayList<>();
		for (EUserActivityPeriods period : periods) {
			result.add(buildLoadProfile(period, serviceLoadData));
		}

		return result;
	}

	/**
	 * Creates a load profile for the service load within the given period.
	 */
	private static LoadProfile buildLoadProfile(EUserActivityPeriods period,
			List<ServiceLoadIndex.ServiceLoadEntry> serviceLoadData) {
		// One slot per hour of day (0 to 23); data from different days falls into the same hour
		// slot.
		int[] hourMaximum = new int[24];
		int[] hourSumServiceCalls = new int[24];
		int[] hourSumMinuteIntervals = new int[24];

		long threshold = DateTimeUtils.zonedNow().minus(period.getAmount()).toInstant().toEpochMilli();
		for (ServiceLoadIndex.ServiceLoadEntry entry : serviceLoadData) {
			// Entries older than this period's start are ignored, so shorter periods see a subset
			// of the same data.
			if (entry.getTimestamp() < threshold) {
				continue;
			}
			int hour = determineHour(entry.getTimestamp());
			hourMaximum[hour] = Math.max(hourMaximum[hour], entry.getMaxServiceCalls());
			hourSumServiceCalls[hour] += entry.getSumServiceCalls();
			hourSumMinuteIntervals[hour] += entry.getNumMinuteIntervals();
		}

		int[] hourAverage = new int[24];
		for (int i = 0; i < hourSumServiceCalls.length; i++) {
			// Hours without data report 0 instead of dividing by zero.
			if (hourSumMinuteIntervals[i] == 0) {
				hourAverage[i] = 0;
			} else {
				// Integer division gives calls per minute interval, rounded down: 125 calls over
				// 60 intervals gives 2.
				hourAverage[i] = hourSumServiceCalls[i] / hourSumMinuteIntervals[i];
			}
		}

		return new LoadProfile(period.getName(), hourMaximum, hourAverage);
	}

	/**
	 * Calculates hour of day for the given Epoch timestamp in default time zone.
	 */
	private static int determineHour(long timestamp) {
		// The server's default time zone decides the hour, so the profile moves if that zone
		// changes.
		return LocalDateTime.ofInstant(Instant.ofEpochMilli(timestamp), ZoneId.systemDefault()).getHour();
	}

	/**
	 * Load profile of the TS service.
	 */
	public static class LoadProfile {

		/** Description of the time period. */
		@JsonProperty
		private final String description;

		/** Load profile for the time period, with the maximum for each hour. */
		@JsonProperty
		private final int[] hourMaximum;

		/** Average load per hour for the time period. */
		@JsonProperty
		private final int[] hourAverage;

		private LoadProfile(String description, int[] maximum, int[] average) {
			this.description = description;
			hourMaximum = maximum;
			hourAverage = average;
		}
	}
}
