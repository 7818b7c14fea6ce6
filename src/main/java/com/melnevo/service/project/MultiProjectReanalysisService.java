/*
 * Triggers re-analysis for a list of projects in one POST request. EDIT permission is checked for
 * every project first, so one missing permission rejects the whole request. After that, each
 * project is resolved to its internal id and re-analysed on its own, with failures collected per
 * project instead of stopping the loop. The response pairs the projects that succeeded with an
 * error message for each one that failed.
 */
package com.melnevo.service.project;

import com.fasterxml.jackson.annotation.JsonProperty;
import org.solmerio.engine.index.core.ProjectIndex;
import com.melnevo.core.permissions.ServicePermissions;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresNoPermission;
import com.melnevo.service.framework.logging.ICriticalEventLogger;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.ForbiddenException;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;

import retrofit2.http.Body;

/**
 * Service to allow triggering re-analysis across multiple projects.
 */
@Path("api/reanalyze")
public class MultiProjectReanalysisService extends ApiBase {

	/** The logger for this class. */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Injected from the JAX-RS context. It records an event for each project whose re-analysis was
	 * triggered.
	 */
	@Context
	private ICriticalEventLogger criticalEventLogger;

	/**
	 * Response body: the successful ids in request order, and a map from each failed id to its
	 * exception message, which may be null.
	 */
	public record TriggerMultiReanalysisResult(@JsonProperty List<PublicProjectId> successfulProjects,
											   @JsonProperty Map<PublicProjectId, String> failedProjectsWithError) {
	}

	/**
	 * Runs re-analysis for the specified projects. A partial failure is possible, i.e. some projects in the
	 * provided list might succeed while others fail.
	 *
	 * @return lists of successful and failed projects and the error message for the failed projects.
	 */
	@POST
	@RequiresNoPermission(description = "The API requires the user to have Edit Project permissions on all provided projects.")
	@Operation(tags = "Project", summary = "Trigger multi-project re-analysis.", description = "Triggers re-analysis "
			+ "of all projects specified in the request body (a list of project ids).")
	public TriggerMultiReanalysisResult triggerMultiReanalysis(@Body List<PublicProjectId> projectIds,
													@Parameter(description="Whether the projects should be validated when triggering the reanalysis")
													@QueryParam("validate-projects") @DefaultValue("true") boolean validateProjects) throws StorageException {
		// Runs before the loop, so a permission failure throws before any project is re-analysed.
		verifyProjectPermissions(projectIds);
		List<PublicProjectId> successfulProjects = new ArrayList<>();
		Map<PublicProjectId, String> failedProjectsWithMessages = new HashMap<>();

		ProjectIndex projectIndex = openGlobalIndex(ProjectIndex.class);

		for (PublicProjectId projectId : projectIds) {
			// Resolution sits outside the try, so an exception here escapes the loop and fails the
			// whole request, discarding the results gathered so far.
			InternalProjectId internalProjectId = projectIndex.resolveToInternalId(projectId);
			try {
				ProjectServiceUtils.triggerReanalysis(internalProjectId, serviceInfo, validateProjects);
				// Logged only after triggerReanalysis returns. If logging throws a
				// RuntimeException, the project is reported as failed even though its re-analysis
				// was triggered.
				criticalEventLogger.logCriticalEventMessage(projectId, "Project re-analysis event");
				successfulProjects.add(projectId);
			} catch (RuntimeException | StorageException e) {
				LOGGER.warn("Failed to re-analyze project: {}", projectId, e);
				failedProjectsWithMessages.put(projectId, e.getMessage());
			}
		}

		return new TriggerMultiReanalysisResult(successfulProjects, failedProjectsWithMessages);
	}

	/**
	 * Verify that the requestor has the EDIT permission on all given projects.
	 */
	private void verifyProjectPermissions(List<PublicProjectId> projectIds) throws StorageException {
		ServicePermissions permissions = getPermissions();
		for (PublicProjectId projectId : projectIds) {
			try {
				permissions.checkProjectPermission(projectId, EProjectPermission.EDIT);
			} catch (ForbiddenException e) {
				// A ForbiddenException is rethrown as NotFoundException, so the response does not
				// reveal whether a project the caller may not edit exists.
				throw new NotFoundException(
						"Project " + projectId + " doesn't exist or you don\u2019t have the necessary permissions!", e);
			}
		}
	}
}
