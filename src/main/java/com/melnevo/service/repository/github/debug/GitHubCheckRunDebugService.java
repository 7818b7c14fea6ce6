/*
 * Exposes two POST endpoints for GitHub check runs posted by Melnevo, both built on
 * GitHubCheckRunMaintenanceTrigger. The cleanup endpoint only hands the trigger to the scheduler
 * and returns at once. The cancel-all endpoint does its work inside the request, walking every
 * project in the global project index and closing its in-progress check runs one project at a
 * time. Both read the index layer from ApiBase and keep no state between calls.
 */
package com.melnevo.service.repository.github.debug;

import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.TriggerId;
import org.solmerio.engine.index.core.ProjectIndex;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.core.runtime.api.scheduling.ISchedulerCommunicator;
import com.melnevo.core.runtime.api.scheduling.SchedulingReason;
import com.melnevo.index.repository.git.github.GitHubCheckRunMaintenanceTrigger;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.core.Response;

import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Debug endpoints for GitHub check runs posted by Melnevo; both require the global
 * administrative services permission.
 */
@Path("api/github/debug/check-runs")
public class GitHubCheckRunDebugService extends ApiBase {

	/**
	 * Returns void, so the caller learns nothing about the cleanup result itself; the trigger is
	 * scheduled as a privileged trigger with a fixed reason text that names this endpoint as its
	 * source.
	 */
	@POST
	@Operation(summary = "Clean up pending check runs", description = "Runs the GitHub check run cleanup maintenance trigger to skip all pending check runs which have been open for more than a day.", tags = {
			"Voting Connectors", "Debugging"})
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Path("cleanup")
	public void runGitHubCheckRunCleanup() throws StorageException {
		ISchedulerCommunicator.getInstance()
				.scheduleMaintenanceTrigger(
						TriggerId.ofPrivilegedTrigger(GitHubCheckRunMaintenanceTrigger.class),
						SchedulingReason.of("GitHub check run cleanup requested via debug service."),
						getIndexLayer()
				);
	}

	@POST
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Operation(summary = "Cancels all in-progress check runs for all projects", description = "Cancels all check runs for all projects which were posted by Melnevo and are still in progress. "
			+ "This does *not* cancel any ongoing pull request analyses but only concludes the preliminary check run. Melnevo will open new check runs if required.", tags = {
			"Debugging", "Merge Requests", "Voting Connectors"})
	@Path("cancel-all")
	public Response cancelAllMelnevoInProgressCheckRuns()
			throws StorageException, ProjectConfigurationException, InterruptedException {
		// Project IDs come from the global project index and are handled in its order; an
		// exception for any project ends the loop and leaves later projects untouched.
		for (InternalProjectId projectId : getIndexLayer().openGlobalIndex(ProjectIndex.class)
				.getAllInternalProjectIds()) {
			GitHubCheckRunMaintenanceTrigger.closeCheckRunsInProject(getIndexLayer(), projectId);
		}
		// Reached only after every project was processed without an exception.
		return Response.ok().build();
	}
}
