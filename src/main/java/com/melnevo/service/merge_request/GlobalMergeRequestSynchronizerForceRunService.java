/*
 * Lets an administrator trigger the merge request synchronizers of every project at once with one
 * POST request. The handler reads every project from the global project index and hands each one
 * to the parallel task executor, which calls the scheduling utility with that project's internal
 * id, the shared index layer and one fixed scheduling reason. A failure for one project is logged
 * as a warning and does not stop the other projects from being scheduled.
 */
package com.melnevo.service.merge_request;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.core.ProjectIndex;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.core.runtime.api.scheduling.SchedulingReason;
import com.melnevo.index.merge_request.MergeRequestSynchronizerSchedulingUtils;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.ProjectInfo;

/**
 * Exposes a debug endpoint to schedule all merge-request-relevant synchronizers for all projects.
 */
@Path("api/merge-requests/rerun-synchronizers")
public class GlobalMergeRequestSynchronizerForceRunService extends ApiBase {

	private static final Logger LOGGER = LogManager.getLogger();
	private static final SchedulingReason SCHEDULING_REASON = SchedulingReason
			.of("Merge request synchronizer force run via global debug service");

	@POST
	@Operation(summary = "Schedules all merge request synchronizers for all projects.", description = "Schedules the merge request synchronizers for all voting connectors across all projects. Projects without voting connectors are silently skipped.", tags = {
			"Debugging", "Merge Requests", "Voting Connectors" })
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public void runMergeRequestSynchronizersForAllProjects() throws Exception {
		// Read once on the request thread and then shared by every parallel task through the
		// lambda's capture.
		IndexLayer indexLayer = getIndexLayer();
		List<ProjectInfo> allProjects = openGlobalIndex(ProjectIndex.class).getAllProjectInfos();

		getParallelTaskExecutor().processInParallel(allProjects, project -> {
			// Catching per project keeps one failing project from aborting the whole parallel run;
			// the exception is passed as the argument after the single placeholder, so the logger
			// records its stack trace.
			try {
				MergeRequestSynchronizerSchedulingUtils.scheduleForProject(project.getInternalId(), indexLayer,
						SCHEDULING_REASON);
			} catch (Exception e) {
				LOGGER.warn(
						"Failed to schedule merge request synchronizers for project '{}'. "
								+ "Merge requests for this project may not be updated until the next periodic poll.",
						project.getInternalId(), e);
			}
		});
	}
}
