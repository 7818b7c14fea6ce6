package com.melnevo.service.project;

import com.melnevo.service.base.ApiBase;
import com.melnevo.service.dashboard.ParallelProjectInfoLoadingUtils;
import com.melnevo.service.framework.authorization.RequiresNoPermission;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;

import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;

/** Service that returns projects configured to use timestamp based thresholds. */
@Path("api/projects-with-timestamp-based-thresholds")
public class TimestampBasedThresholdsService extends ApiBase {

	/**
	 * Returns, for all projects that this user is allowed to view, whether they
	 * use timestamp-based thresholds.
	 */
	@GET
	@Operation(summary = "Get projects that use timestamp-based thresholds", tags = {
			"Project", "Administration" })
	@RequiresNoPermission(description = "Only returns projects the user is allowed to view")
	public Map<PublicProjectId, Boolean> getProjectsWithTimestampBasedThresholds()
			throws StorageException, ExecutionException, InterruptedException {
		// Both flags passed to getVisibleProjects decide which projects appear in the map, so the
		// result only ever covers projects this user may view, even though the endpoint itself
		// requires no permission. Loading runs on the parallel task executor, which is why
		// interruption and execution failures propagate to the caller.
		return ParallelProjectInfoLoadingUtils
				.getProjectsWithTimestampBasedThresholds(
						getPermissions().getVisibleProjects(true, true), getParallelTaskExecutor(),
						getIndexLayer());
	}

}
