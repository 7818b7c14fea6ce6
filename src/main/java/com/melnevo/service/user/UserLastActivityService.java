/*
 * Provides two user-statistics endpoints that both read global indexes. The GET endpoint loads
 * last-activity timestamps once, passing the technical user names to the index. It then counts
 * active users for each period defined in EUserActivityPeriods. The POST endpoint gathers the
 * unique anonymized users of the chosen projects within a day window. It then removes the
 * anonymized technical users and returns the remaining names sorted.
 */
package com.melnevo.service.user;

import org.solmerio.engine.index.core.ProjectIndex;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.index.usage_data.EUserActivityPeriods;
import com.melnevo.core.user.ProjectUserActivityIndex;
import com.melnevo.core.user.UserIndex;
import com.melnevo.core.user.UserLastActivityIndex;
import com.melnevo.index.usage_data.UsageDataCollector;
import com.melnevo.index.usage_data.UserActivity;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.time.Instant;
import java.time.Period;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.date.DateTimeUtils;

/**
 * Returns an activity of users.
 */
@Path("api/user-activity-history")
public class UserLastActivityService extends ApiBase {

	/** Returns the number of active users for each activity period. */
	@GET
	@RequiresGlobalPermission(EGlobalPermission.VIEW_USER_STATISTICS)
	@Operation(summary = "Returns user activity statistics.", tags = { "Users",
			"License" }, description = "Returns the number of users who have been active during different time durations.")
	public List<UserActivity> calculateActiveUsersStatistics() throws StorageException {
		UserLastActivityIndex lastActivityIndex = openGlobalIndex(UserLastActivityIndex.class);
		List<String> technicalUsers = openGlobalIndex(UserIndex.class).getTechnicalUserNames();
		// The timestamp list is loaded once and reused for every period, so the index is read only
		// a single time per request.
		List<Long> lastActivityTimestamps = lastActivityIndex.getLastActivityTimestamps(technicalUsers);
		// Produces one UserActivity per enum constant, in the constants' declaration order.
		return Stream.of(EUserActivityPeriods.values())
				.map(period -> new UserActivity(period.getName(), UsageDataCollector
						.calculateActiveUsers(period.getAmount(), lastActivityTimestamps)))
				.toList();
	}

	/** @see ProjectUserActivityIndex#getUniqueUsers(PublicProjectId, Instant, Instant) */
	@POST
	@RequiresGlobalPermission(EGlobalPermission.VIEW_USER_STATISTICS)
	@Operation(summary = "Returns active users (anonymized) for the given primary project IDs", tags = {
			"License" }, description = "For the given primary project IDs, returns all users (anonymized) of the given last number of days "
					+ "that contribute to the license volume. If an empty list is provided, all current projects will be included. "
					+ "The results might differ from the GET query in case the primary project id of a project changed in the last three months "
					+ "or if a user has logged into Melnevo but has not interacted with any project.")
	public List<String> getActiveUsersForProjects(@RequestBody(required = true) Set<String> projectIds,
			@Parameter(description = "Number of days") @QueryParam("number-of-days") @DefaultValue("90") int numberOfDays)
			throws StorageException {
		ProjectUserActivityIndex projectUsersIndex = openGlobalIndex(ProjectUserActivityIndex.class);
		Collection<PublicProjectId> publicProjectIds;
		// An empty request body means all current primary public project IDs are used, as the
		// operation description promises.
		if (projectIds.isEmpty()) {
			ProjectIndex projectIndex = openGlobalIndex(ProjectIndex.class);
			publicProjectIds = projectIndex.getAllPrimaryPublicProjectIds();
		} else {
			// The set is copied into a list first, because PublicProjectId.of is called with a
			// list here.
			publicProjectIds = PublicProjectId.of(List.copyOf(projectIds));
		}
		// The window starts numberOfDays before now; with the default of 90, it reaches back 90
		// days from the time of the request.
		Instant startTimestamp = DateTimeUtils.zonedNow().minus(Period.ofDays(numberOfDays)).toInstant();
		// The end lies one day after now, so activity recorded up to the moment of the request
		// falls inside the window.
		Instant endTimestamp = DateTimeUtils.zonedNow().plusDays(1).toInstant();

		// A HashSet counts a user who is active in several projects only once.
		Set<String> activeUsers = new HashSet<>();
		for (PublicProjectId projectID : publicProjectIds) {
			activeUsers.addAll(projectUsersIndex.getUniqueUsers(projectID, startTimestamp, endTimestamp));
		}
		// The index returns anonymized names, so the technical user names are anonymized the same
		// way before they are removed; raw names would never match.
		activeUsers.removeAll(ProjectUserActivityIndex
				.anonymizeUserNames(openGlobalIndex(UserIndex.class).getTechnicalUserNames()));
		// Sorting gives the same order on every call, since HashSet iteration order is
		// unspecified.
		return activeUsers.stream().sorted().toList();
	}
}
