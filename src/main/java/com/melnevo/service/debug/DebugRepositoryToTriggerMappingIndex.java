/*
 * Serves admin-only debug endpoints for a project's index that maps repository names or URLs to
 * trigger ids. The GET returns the base class's dump results, and generateDump overrides the base
 * dump hook to write that text. The DELETE removes every mapping of one repository whose trigger
 * matches a given full name. Each handler opens the project index itself, so the endpoints share
 * no state.
 */
package com.melnevo.service.debug;

import com.melnevo.service.base.debug.DebugDumpServiceBase;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.index.repository.base.RepositoryToTriggerMappingIndex;
import com.melnevo.core.analysis.configuration.TriggerId;
import com.melnevo.core.analysis.trigger.ChangeSynchronizerAnalysisStep;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;

import java.io.PrintWriter;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * Inspecting the repository to trigger mappings for a project.
 */
@Path("api/projects/{project}/debug/repository-trigger-mapping-index")
public class DebugRepositoryToTriggerMappingIndex extends DebugDumpServiceBase {

	/** Returns repository to trigger mappings of the project. */
	@GET
	@Operation(summary = "Get repository to trigger mappings", description = "Returns all the mappings of repositories to triggers for the given project.", tags = "Debugging")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Produces("text/plain")
	public String getRepositoryToTriggerMappings() throws StorageException {
		return getDebugDumpResults();
	}

	/** Deletes the repository to trigger mapping for a specific repository name/URL and trigger name */
	@DELETE
	@Path("{repositoryName}/{triggerName}")
	@Operation(summary = "Deletes the mapping corresponding to the provided repository name/URL and trigger name", tags = "Debugging")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public void deleteRepositoryToTriggerMapping(
			@PathParam("repositoryName") String repositoryName,
			@PathParam("triggerName") String triggerName
	) throws StorageException {
		RepositoryToTriggerMappingIndex repositoryToTriggerMappingIndex = openProjectIndex(
				RepositoryToTriggerMappingIndex.class, null);
		// Only triggers already mapped to this repository are checked, so an unknown repository or
		// trigger name removes nothing and raises no error.
		for (TriggerId<? extends ChangeSynchronizerAnalysisStep> triggerId : repositoryToTriggerMappingIndex
				.getTriggerIdsForURL(repositoryName)) {
			// The path segment must equal the trigger's full name exactly. Each matching id is
			// removed, not just the first.
			if (triggerId.getFullName().equals(triggerName)) {
				repositoryToTriggerMappingIndex.removeMapping(repositoryName, triggerId);
			}
		}
	}

	@Override
	protected void generateDump(PrintWriter writer) throws StorageException {
		RepositoryToTriggerMappingIndex repositoryToTriggerMappingIndex = openProjectIndex(
				RepositoryToTriggerMappingIndex.class, null);
		// Writes one line per repository and trigger pair, such as "repo: fullName". A repository
		// with an empty trigger set prints no line.
		repositoryToTriggerMappingIndex.getAllMappings().forEach((repository, triggerIds) -> triggerIds
				.forEach(triggerId -> writer.println(repository + ": " + triggerId.getFullName())));
	}
}
