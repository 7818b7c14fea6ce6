/*
 * Counts distinct active users across a set of projects, either as one total over a time range or
 * as one count per day. Both endpoints turn the project names into public ids and open the global
 * activity index. They also build an exclusion set from the members of the named user groups plus
 * all technical users. The range and the exclusions are then passed to the index's unique-user
 * count. The trend path splits the range into UTC days and queries each day on its own.
 */
package com.melnevo.service.project;

import com.melnevo.core.user.ProjectUserActivityIndex;
import com.melnevo.core.user.UserGroup;
import com.melnevo.core.user.UserGroupIndex;
import com.melnevo.core.user.UserIndex;
import com.melnevo.service.base.ApiBase;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.Path;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

@Path("api/unique-project-users")
public class ProjectUserActivityService extends ApiBase implements IProjectUserActivityServiceApi {

	@Override
	public Integer getNumberOfUniqueUsers(List<String> projects, Long startTimestamp, long endTimestamp,
			List<String> excludedGroupsParameter) throws StorageException {
		List<PublicProjectId> projectIds = PublicProjectId.of(projects);
		ProjectUserActivityIndex projectUsersIndex = openGlobalIndex(ProjectUserActivityIndex.class);

		return processAggregatedQuery(startTimestamp, endTimestamp, projectIds, projectUsersIndex,
				getExcludedUsers(excludedGroupsParameter));
	}

	@Override
	public List<List<Number>> getProjectUserActivityTrend(List<String> projects, Long startTimestamp, long endTimestamp,
			List<String> excludedGroupsParameter) throws StorageException {
		List<PublicProjectId> projectIds = PublicProjectId.of(projects);
		ProjectUserActivityIndex projectUsersIndex = openGlobalIndex(ProjectUserActivityIndex.class);

		return processTrendQuery(startTimestamp, endTimestamp, projectIds, projectUsersIndex,
				getExcludedUsers(excludedGroupsParameter));
	}

	/**
	 * Takes all groupNames from excludedGroupsParameter and collects names of all users in those groups and the set of all
	 * technical users names (also from {@link UserIndex}).
	 */
	private Set<String> getExcludedUsers(List<String> excludedGroupsParameter) throws StorageException {
		// A null group list is treated as empty, and then only technical users are excluded.
		List<String> excludedGroups = CollectionUtils.emptyIfNull(excludedGroupsParameter);
		UserGroupIndex groupIndex = openGlobalIndex(UserGroupIndex.class);
		List<UserGroup> userGroups = groupIndex.getUserGroups(excludedGroups);
		Set<String> excludedUsers = new HashSet<>();
		for (UserGroup group : userGroups) {
			excludedUsers.addAll(group.getUserNames());
		}

		// Technical users are excluded on every query, whatever groups are named.
		excludedUsers.addAll(openGlobalIndex(UserIndex.class).getTechnicalUserNames());
		return excludedUsers;
	}

	private static List<List<Number>> processTrendQuery(long startTimestamp, long endTimestamp,
			List<PublicProjectId> projects, ProjectUserActivityIndex projectUsersIndex, Set<String> excludedUsers)
			throws StorageException {
		Instant startDay = Instant.ofEpochMilli(startTimestamp).truncatedTo(ChronoUnit.DAYS);
		List<Instant> days;

		// An end of -1 means a single-day trend, so only the UTC day that contains the start is
		// queried.
		if (endTimestamp == -1) {
			days = Collections.singletonList(startDay);
		} else {
			// Only this path checks that the end is not before the start; the aggregated query
			// does no such check.
			if (endTimestamp < startTimestamp) {
				throw new BadRequestException("The given end timestamp is not after the given baseline.");
			}
			days = getTrendDays(startTimestamp, endTimestamp);
		}

		List<List<Number>> result = new ArrayList<>(days.size());
		for (Instant day : days) {
			Integer uniqueUsers = projectUsersIndex
					.getNumberOfUniqueUsers(projects, day, day.plus(1, ChronoUnit.DAYS), excludedUsers);
			// Each row has two elements: the start of the day in epoch millis and the number of
			// unique users. For example, [86400000, 3] means the second day after the epoch had
			// three users.
			result.add(Arrays.asList(day.toEpochMilli(), uniqueUsers));
		}
		return result;
	}

	private static Integer processAggregatedQuery(long startTimestamp, long endTimestamp,
			List<PublicProjectId> projects, ProjectUserActivityIndex projectUsersIndex,
			Set<String> excludedUsers) throws StorageException {
		Instant startInstant = Instant.ofEpochMilli(startTimestamp);
		// One day is added to the end so that the day named by the end timestamp is counted. For
		// example, an end at midnight of day 10 gives an upper bound of midnight of day 11. The
		// start, unlike in the trend, is not truncated to the day.
		Instant endInstant = Instant.ofEpochMilli(endTimestamp).plus(1, ChronoUnit.DAYS);
		return projectUsersIndex.getNumberOfUniqueUsers(projects, startInstant, endInstant, excludedUsers);
	}

	/**
	 * Will generate a list of time stamps one for each day between the baseline and endpoint
	 */
	private static List<Instant> getTrendDays(long startTimestamp, long endTimestamp) {
		Instant startDay = Instant.ofEpochMilli(startTimestamp).truncatedTo(ChronoUnit.DAYS);
		Instant endDay = Instant.ofEpochMilli(endTimestamp).truncatedTo(ChronoUnit.DAYS);
		List<Instant> days = new ArrayList<>();
		// The end day is included. A start at 14:00 on day 1 and an end at 09:00 on day 3 give
		// midnight of days 1, 2 and 3, three entries. Truncating an Instant to DAYS works in UTC.
		for (; !startDay.isAfter(endDay); startDay = startDay.plus(1, ChronoUnit.DAYS)) {
			days.add(startDay);
		}
		return days;
	}

}
