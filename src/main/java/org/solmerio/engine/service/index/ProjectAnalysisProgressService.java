/*
 * Returns the progress descriptors of running analyses for a single project, needing only view
 * permission on it. It opens the project's progress index and repository log index and passes both
 * to the inherited createProgressDescriptors, the same builder the global service uses for each
 * project.
 */
package org.solmerio.engine.service.index;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;

import java.util.List;

import com.melnevo.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.run.progress.ProjectAnalysisProgressIndex;
import org.solmerio.engine.persistence.store.StorageException;
import com.melnevo.service.system.AnalysisProgressDescriptor;

/**
 * Project specific service for tracking the progress of analyses for which
 * progress information was reported using
 * {@link ProjectAnalysisProgressIndex}.
 */
@Path("api/projects/{project}/analysis-progress")
public class ProjectAnalysisProgressService extends AnalysisProgressServiceBase {

	/** Returns status information for all running analyses. */
	@GET
	@Operation(summary = "Get project analysis progress", description = "Retrieves the project specific analysis progress.", tags = {
			"System", "Project" })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public List<AnalysisProgressDescriptor> getProjectAnalysisProgress()
			throws StorageException {
		// Both indexes must be open before the descriptors are built, since
		// createProgressDescriptors reads from each.
		ProjectAnalysisProgressIndex progressIndex = openProjectIndex(
				ProjectAnalysisProgressIndex.class, null);
		RepositoryLogIndex logIndex = openProjectIndex(
				RepositoryLogIndex.class, null);

		// Unlike the global service, a StorageException here is not caught and fails the whole
		// request.
		return createProgressDescriptors(progressIndex, logIndex);
	}

}
