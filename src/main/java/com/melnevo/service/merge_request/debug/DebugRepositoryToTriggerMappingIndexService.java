/*
 * Debug endpoints for the project's repository-to-trigger mapping index. A GET returns a
 * plain-text dump that generateDump writes from all stored mappings. A DELETE removes a single
 * mapping identified by repository path and trigger ID. Both endpoints require the global
 * administrative-services permission.
 */
package com.melnevo.service.merge_request.debug;

import com.melnevo.core.analysis.configuration.TriggerId;
import com.melnevo.core.analysis.trigger.ChangeSynchronizerAnalysisStep;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.index.repository.base.RepositoryToTriggerMappingIndex;
import com.melnevo.service.base.debug.DebugDumpServiceBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;
import com.melnevo.service.framework.parameter.TriggerIdDto;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import java.io.PrintWriter;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * Provides an endpoint, the {@link RepositoryToTriggerMappingIndex} can be dumped through which is useful for debugging
 * purposes.
 */
@Path("api/projects/{project}/merge-requests/debug/repository-trigger-mapping-index")
public class DebugRepositoryToTriggerMappingIndexService extends DebugDumpServiceBase {

	@GET
	@Operation(summary = "Get repository to trigger mappings", description = "Returns all the mappings of repositories to triggers for the given project.", tags = { "Debugging" })
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Produces(MediaType.TEXT_PLAIN)
	public String getRepositoryToTriggerMappings() throws StorageException {
		return getDebugDumpResults();
	}

	/**
	 * The repository path is a single path template segment, so a path or URL containing slashes
	 * must be percent-encoded to match this route.
	 */
	@DELETE
	@Path("{repositoryPath}/{triggerId}")
	@Operation(summary = "Deletes the mapping corresponding to the provided repository path/URL and trigger id", tags = {
			"Debugging" })
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public void deleteRepositoryToTriggerMapping(@PathParam("repositoryPath") String repositoryPath,
			@PathParam("triggerId") TriggerIdDto triggerId) throws StorageException {
		RepositoryToTriggerMappingIndex repositoryToTriggerMappingIndex = openProjectIndex(
				RepositoryToTriggerMappingIndex.class, null);
		// Converts the trigger DTO to a trigger ID typed to ChangeSynchronizerAnalysisStep before
		// removal, because the mapping is keyed by that typed ID.
		repositoryToTriggerMappingIndex.removeMapping(repositoryPath,
				triggerId.getAs(ChangeSynchronizerAnalysisStep.class));
	}

	@Override
	protected void generateDump(PrintWriter writer) throws StorageException {
		RepositoryToTriggerMappingIndex repositoryToTriggerMappingIndex = openProjectIndex(
				RepositoryToTriggerMappingIndex.class, null);

		// Each repository path or URL maps to a set of triggers; the dump flattens this into one
		// line per repository-trigger pair.
		Map<String, Set<TriggerId<? extends ChangeSynchronizerAnalysisStep>>> allMappings = repositoryToTriggerMappingIndex.getAllMappings();
		allMappings.forEach((url, triggers) -> {
			// A repository whose trigger set is empty produces no output line at all.
			for (TriggerId<? extends ChangeSynchronizerAnalysisStep> trigger : triggers) {
				writer.print(url);
				writer.print(": ");
				// Prints the step's fully qualified class name followed by its connector ID, so a
				// trigger without a connector ends in "(null)", for example "repoA:
				// some.pkg.SyncStep (null)".
				writer.println(trigger.getStepClass().getName() + " (" + trigger.getConnectorId().orElse(null) + ")");
			}
		});
	}
}
