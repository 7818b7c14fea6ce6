package org.solmerio.engine.service.license;

import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.index.usage_data.EUserActivityPeriods;
import com.melnevo.index.usage_data.CommitterDataCollector;
import com.melnevo.index.usage_data.UserActivity;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;

import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import com.melnevo.service.base.ApiBase;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Endpoint for delivering information about the latest committer activity
 */
@Path("api/committer-activity-history")
public class CommitterLastActivityService extends ApiBase {

	/** Calculates and returns a data structure with different committer statistics. */
	@GET
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Operation(summary = "Returns committer activity statistics.", tags = { "License" }, description = "Returns the number of committers who have been contributing during different time durations.")
	public List<UserActivity> calculateCommitterStatistics() throws StorageException {
		// The list order is the response order, shortest period first, so clients that read
		// entries by position depend on it. List.of rejects nulls, so getUserActivity must never
		// return null.
		return List.of(
				getUserActivity(EUserActivityPeriods.LAST_DAY),
				getUserActivity(EUserActivityPeriods.LAST_WEEK),
				getUserActivity(EUserActivityPeriods.LAST_MONTH),
				getUserActivity(EUserActivityPeriods.LAST_90DAYS),
				getUserActivity(EUserActivityPeriods.LAST_YEAR)
		);
	}

	/**
	 * Determines the number of committers for a given time duration. Returns a userActivity object consisting of the time duration name
	 * and the found number of committers.
	 */
	private UserActivity getUserActivity(EUserActivityPeriods activityPeriod) throws StorageException {
		// The committers are counted from the repository logs, as the active committer names are; a
		// StorageException on any period fails the whole response.
		int numberOfCommitters = new CommitterDataCollector(serviceInfo.getIndexLayer())
				.collectCommitterNames(activityPeriod, CollectionUtils.emptySet()).size();
		// The period's name becomes the label clients see, so renaming an enum constant's name
		// changes the API output.
		return new UserActivity(activityPeriod.getName(), numberOfCommitters);
	}

}
