/*
 * Serves the progress of running analyses for all projects the caller can see, as a map from each
 * project's primary public id to its progress descriptors. For each visible project it opens the
 * project's progress index and repository log index without history and passes both to the
 * inherited createProgressDescriptors. Maintenance projects are skipped. A storage failure for one
 * project is logged and that project is left out, so the map can be partial rather than the call
 * failing.
 */
package org.solmerio.engine.service.index;

import com.melnevo.service.framework.authorization.EComplexPermission;
import com.melnevo.service.framework.authorization.RequiresComplexPermission;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import com.melnevo.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.run.progress.ProjectAnalysisProgressIndex;
import org.solmerio.engine.index.run.scheduling.SchedulingConstants;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.store.StorageException;
import com.melnevo.service.system.AnalysisProgressDescriptor;

/**
 * Global (not project specific) service for tracking the progress of analyses
 * for which progress information was reported using
 * {@link ProjectAnalysisProgressIndex}.
 */
@Path("api/analysis-progress")
public class GlobalAnalysisProgressService extends AnalysisProgressServiceBase {

	/** {@link Logger}. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Returns status information for all running analyses (for all projects). */
	@GET
	@RequiresComplexPermission(EComplexPermission.MAY_RETRIEVE_GLOBAL_ANALYSIS_PROGRESS)
	@Operation(summary = "Get global analysis progress", description = "Retrieves the global analysis progress (for all projects).", tags = "System")
	public Map<String, List<AnalysisProgressDescriptor>> getGlobalAnalysisProgress()
			throws StorageException {
		// A new HashMap each call, so iteration order in the response is not tied to the order of
		// visible projects.
		Map<String, List<AnalysisProgressDescriptor>> result = new HashMap<>();

		for (ProjectInfo project : getPermissions().getVisibleProjects()) {
			// Projects whose internal id counts as maintenance get no entry at all, not even an
			// empty list.
			if (SchedulingConstants.isMaintenance(project.getInternalId())) {
				continue;
			}
			// The try covers both index opens and the descriptor build, so a failure in any of
			// them drops only this project.
			try {
				ProjectAnalysisProgressIndex progressIndex = getIndexLayer()
						.openNonHistorizedProjectIndex(
								ProjectAnalysisProgressIndex.class, project);
				RepositoryLogIndex logIndex = getIndexLayer()
						.openNonHistorizedProjectIndex(
								RepositoryLogIndex.class, project);
				// Keyed by the primary public id as a string; a project's internal id is never
				// exposed here.
				result.put(project.getPrimaryPublicId().toString(),
						createProgressDescriptors(progressIndex, logIndex));
			} catch (StorageException e) {
				// just log, not throw, since we want to get progress on other
				// projects
				LOGGER.error("Error obtaining information for project "
						+ project + ": " + e.getMessage(), e);
			}
		}

		// Empty when the caller sees no projects or every project was skipped or failed.
		return result;
	}
}
