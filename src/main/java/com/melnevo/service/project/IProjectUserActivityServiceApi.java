package com.melnevo.service.project;

import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * Shared JAX-RS contract for the user-activity endpoints. Both operations need the
 * VIEW_USER_STATISTICS global permission and accept the same set of query parameters.
 */
public interface IProjectUserActivityServiceApi {

	/** The name of the parameter that can be used to provide a list of project ids for which to determine the trend. */
	String PROJECTS_PARAMETER = "project-ids";

	/**
	 * This constant is not used by the methods of this interface.
	 */
	String AGGREGATE_PARAMETER = "aggregate";

	/**
	 * This parameter may be repeated, once per group. Group names can contain spaces, so they are
	 * passed as separate values rather than as a single delimited string.
	 */
	String EXCLUDED_GROUPS_PARAMETER = "exclude-group";

	/**
	 * Gets the number of unique users between the day of the provided {@code baseline} timestamp and the day
	 * of the provided {@code end} timestamp.
	 */
	@GET
	@Path("/aggregated")
	@RequiresGlobalPermission(EGlobalPermission.VIEW_USER_STATISTICS)
	@Operation(summary = "Get unique users count", description = "Returns the number of unique users between "
			+ "the day of the given start timestamp (inclusive) and the day of the given end timestamp (inclusive). There "
			+ "are two ways in which you can call this service:"
			+ " 1) Provide only the baseline timestamp to get the number of unique users on the day of the timestamp."
			+ " 2) Provide a baseline and end timestamp to get the number of unique users on every day from start of the"
			+ " day of the baseline to the end of the day of the end timestamp.")
	Integer getNumberOfUniqueUsers(@QueryParam(PROJECTS_PARAMETER) @Parameter(description = "List of all ids of the projects.") List<String> projectIds,
								   @QueryParam("baseline") @Parameter(description = "The baseline commit (inclusive).", required = true) Long baseline,
								   @QueryParam("end") @Parameter(description = "The end commit (inclusive). If this is not given, only one trend entry will be returned, "
										   + "which is for the day on which the given baseline timestamp lies.") @DefaultValue("-1") long end,
								   @QueryParam(EXCLUDED_GROUPS_PARAMETER) @Parameter(description = "Users in these groups "
										   + "are ignored in the user count. Group names can contain spaces.") List<String> excludedGroups)
			throws StorageException;

	/**
	 * Gets the trend of the number of unique users between {@code baseline} and {@code end}. The trend entry timestamps
	 * are either: the days from the first to the last day, if {@code baseline} and {@code end} lie on different days.
	 * Otherwise there will only be one entry that is the day in which both lie.
	 */
	@GET
	@Path("/trend")
	@RequiresGlobalPermission(EGlobalPermission.VIEW_USER_STATISTICS)
	@Operation(summary = "Get unique users activity trend", description = "" +
			"Returns a list of lists, where each list contains a pair of the date timestamp and the number of unique " +
			"users on that date.")
	List<List<Number>> getProjectUserActivityTrend(@QueryParam(PROJECTS_PARAMETER) @Parameter(description = "List of all ids of the projects.") List<String> projectIds,
										@QueryParam("baseline") @Parameter(description = "The baseline commit (inclusive).", required = true) Long baseline,
										@QueryParam("end") @Parameter(description = "The end commit (inclusive). If this is not given, only one trend entry will be returned, "
												+ "which is for the day on which the given baseline timestamp lies.") @DefaultValue("-1") long end,
										@QueryParam(EXCLUDED_GROUPS_PARAMETER) @Parameter(description = "Users in these groups "
												+ "are ignored in the user count. Group names can contain spaces.") List<String> excludedGroups)
			throws StorageException;
}
