/*
 * JAX-RS contract for counting distinct active users across a set of projects over a day range.
 * The count comes either as one aggregated number (/aggregated) or as a per-day series (/trend).
 * Both operations take the same four query parameters, named through the constants here so the two
 * signatures stay in step. Both are marked RequiresNoPermission, and the VIEW requirement on every
 * listed project appears only as description text.
 */
package org.solmerio.engine.service.admin;

import com.melnevo.service.framework.authorization.RequiresNoPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * A service to provide user activity statistics for the projects.
 */
public interface IProjectUserActivityServiceApi {

	/**
	 * This is the query key for the project list. Repeated keys, as in
	 * project-ids=a&project-ids=b, bind to the List<String> parameter.
	 */
	String PROJECTS_PARAMETER = "project-ids";

	String AGGREGATE_PARAMETER = "aggregate";

	/**
	 * This is the key for groups whose members are left out of the count. Like the project list it
	 * may repeat, and group names may contain spaces.
	 */
	String EXCLUDED_GROUPS_PARAMETER = "exclude-group";

	/**
	 * Shown as the permission description on both endpoints, because the annotations themselves
	 * demand no permission.
	 */
	String REQUIRED_PERMISSIONS = "Requires VIEW permissions on all projects given via the project parameter";

	/**
	 * Returns a single Integer of unique users from the start of the baseline's day to the end of
	 * the end's day, both inclusive. When end is omitted it defaults to -1, and only the
	 * baseline's day is counted. baseline is required and typed Long, so a missing value would
	 * bind as null. end is a primitive and so falls back to the default instead.
	 */
	@GET
	@Path("/aggregated")
	@Operation(summary = "Get unique users count", description = "Returns the number of unique users between the day of the given start timestamp (inclusive) and the day of the given end timestamp (inclusive). " + "There are two ways in which you can call this service: " + "1) Provide only the baseline timestamp to get the number of unique users on the day of the timestamp. "
			+ "2) Provide a baseline and end timestamp to get the number of unique users on every day from start of the day of the baseline to the end of the day of the end timestamp")
	@RequiresNoPermission(description = REQUIRED_PERMISSIONS)
	Integer getNumberOfUniqueUsers(
			@QueryParam(PROJECTS_PARAMETER) @Parameter(description = "List of all ids of the projects.") List<String> projectIds,
			@QueryParam("baseline") @Parameter(description = "The baseline commit (inclusive). This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided or \"HEAD\" to refer to the most recent commit. This can optionally be prefixed by the name of the branch, followed by a colon (by default, we use the default branch). You can append a \"p1\" to resolve to the immediate parent of the most recent commit at the given branch/timestamp. p2 would resolve to the parent of the immediate parent and so on. In merge commits, the parent resolution considers only the first parent. A parameter value that uses all features would be \"master:1601637680000p1\"", required = true) Long baseline,
			@QueryParam("end") @Parameter(description = "The end commit (inclusive). This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided or \"HEAD\" to refer to the most recent commit. This can optionally be prefixed by the name of the branch, followed by a colon (by default, we use the default branch). You can append a \"p1\" to resolve to the immediate parent of the most recent commit at the given branch/timestamp. p2 would resolve to the parent of the immediate parent and so on. In merge commits, the parent resolution considers only the first parent. A parameter value that uses all features would be \"master:1601637680000p1\" If this is not given, only one trend entry will be returned, which is for the day on which the given baseline timestamp lies.") @DefaultValue("-1") long end,
			@QueryParam(EXCLUDED_GROUPS_PARAMETER) @Parameter(description = "Users in these groups are ignored in the user count. Group names can contain spaces.") List<String> excludedGroups)
			throws StorageException;

	/**
	 * Returns one inner list per day, each holding the pair [dayTimestamp, uniqueUserCount]. The
	 * pair is typed Number so that the timestamp and the count can share one list. With end left
	 * at -1, the outer list holds a single entry, for the baseline's day.
	 */
	@GET
	@Path("/trend")
	@Operation(summary = "Get unique users activity trend", description = "Returns a list of lists, where each list contains a pair of the date timestamp and the number of unique users on that date.")
	@RequiresNoPermission(description = REQUIRED_PERMISSIONS)
	List<List<Number>> getProjectUserActivityTrend(
			@QueryParam(PROJECTS_PARAMETER) @Parameter(description = "List of all ids of the projects.") List<String> projectIds,
			@QueryParam("baseline") @Parameter(description = "The baseline commit (inclusive). This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided or \"HEAD\" to refer to the most recent commit. This can optionally be prefixed by the name of the branch, followed by a colon (by default, we use the default branch). You can append a \"p1\" to resolve to the immediate parent of the most recent commit at the given branch/timestamp. p2 would resolve to the parent of the immediate parent and so on. In merge commits, the parent resolution considers only the first parent. A parameter value that uses all features would be \"master:1601637680000p1\"", required = true) Long baseline,
			@QueryParam("end") @Parameter(description = "The end commit (inclusive). This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided or \"HEAD\" to refer to the most recent commit. This can optionally be prefixed by the name of the branch, followed by a colon (by default, we use the default branch). You can append a \"p1\" to resolve to the immediate parent of the most recent commit at the given branch/timestamp. p2 would resolve to the parent of the immediate parent and so on. In merge commits, the parent resolution considers only the first parent. A parameter value that uses all features would be \"master:1601637680000p1\" If this is not given, only one trend entry will be returned, which is for the day on which the given baseline timestamp lies.") @DefaultValue("-1") long end,
			@QueryParam(EXCLUDED_GROUPS_PARAMETER) @Parameter(description = "Users in these groups are ignored in the user count. Group names can contain spaces.") List<String> excludedGroups)
			throws StorageException;

}
