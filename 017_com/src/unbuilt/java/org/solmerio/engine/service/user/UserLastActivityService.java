/*
 * Exposes user activity figures from two global indexes. The GET endpoint turns the recorded
 * last-activity timestamps into one statistic per configured report duration. The POST endpoint
 * gathers the distinct users who acted in a set of projects during a window covering about the
 * last three months. Both methods open their indexes on each call and keep no state between calls.
 */
package org.solmerio.engine.service.user;

import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.core.user.ProjectUserActivityIndex;
import com.melnevo.core.user.UserLastActivityIndex;
import com.melnevo.index.usage_data.UsageDataCollector;
import com.melnevo.index.usage_data.UserActivity;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;

import java.time.Instant;
import java.time.Period;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import com.melnevo.service.base.ApiBase;
import org.solmerio.engine.service.handler.ServiceLoadService;
import org.solmerio.lib.commons.date.DateTimeUtils;

/**
 * API endpoint for the {@link UserLastActivityIndex}.
 */
@Path("api/user-activity-history")
public class UserLastActivityService extends ApiBase {

	/** Returns user activity statistics. */
	@GET
	@RequiresGlobalPermission(EGlobalPermission.VIEW_SYSTEM_STATUS)
	@Operation(summary = "Returns user activity statistics.", tags = {"Users", "License"}, description = "Returns the number of users who have been active during different time durations.")
	public List<UserActivity> calculateActiveUsersStatistics() throws StorageException {
		UserLastActivityIndex lastActivityIndex = openGlobalIndex(UserLastActivityIndex.class);
		// The timestamps are read once and reused for every duration, so all statistics come from
		// the same snapshot.
		List<Long> lastActivityTimestamps = lastActivityIndex.getLastActivityTimestamps();

		List<UserActivity> result = new ArrayList<>();
		// There is one result per report duration, in the order of the pair list; the first and
		// second element of pair i are passed on unchanged.
		for (int i = 0; i < ServiceLoadService.REPORT_DURATIONS.size(); i++) {
			result.add(UsageDataCollector.calculateActiveUsers(ServiceLoadService.REPORT_DURATIONS.getFirst(i),
					ServiceLoadService.REPORT_DURATIONS.getSecond(i), lastActivityTimestamps));
		}

		return result;
	}

	/**
	 * Returns the unique users who have been active within the given projects in the last 3 months measured
	 * by the time of invocation. The current day is considered for the lookup. An empty project ids list will
	 * return all current license users.
	 */
	@POST
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Operation(summary = "Returns active users (anonymized) for the given primary project IDs", tags = "License", description = "For the given primary project IDs, returns all users (anonymized) of the last 3 months that contribute to the license volume. "
			+ "If an empty list is provided, all current projects will be included. "
			+ "The results might differ from the GET query in case the primary project id of a project changed in the last three months or if a user has logged into Melnevo but has not interacted with any project.")
	public List<String> getActiveUsersForProjects(
			@RequestBody(required = true) Set<String> projectIds) throws StorageException {
		ProjectUserActivityIndex projectUsersIndex = openGlobalIndex(ProjectUserActivityIndex.class);
		Collection<PublicProjectId> publicProjectIds;

		// An empty request selects every primary project id from the project index, instead of
		// returning nothing.
		if (projectIds.isEmpty()) {
			ProjectIndex projectIndex = openGlobalIndex(ProjectIndex.class);
			publicProjectIds = projectIndex.getAllPrimaryPublicProjectIds();
		} else {
			publicProjectIds = PublicProjectId.of(projectIds);
		}

		// Period.ofMonths subtracts calendar months from the zoned time, so the start depends on
		// month lengths; for example, three months before the 31st of May is the last day of
		// February.
		Instant startTimestamp = DateTimeUtils.zonedNow().minus(Period.ofMonths(3)).toInstant();
		// One day ahead, so that the current day is included in the lookup.
		Instant endTimestamp = DateTimeUtils.zonedNow().plusDays(1).toInstant();

		// The set keeps a user who is active in several projects only once. For example, projects
		// with users {a, b} and {b, c} give [a, b, c] after sorting.
		Set<String> activeUsers = new HashSet<>();
		for (PublicProjectId projectID : publicProjectIds) {
			activeUsers.addAll(projectUsersIndex.getUniqueUsers(projectID, startTimestamp, endTimestamp));
		}
		return activeUsers.stream().sorted().toList();
	}

}
