package com.melnevo.service.external.input;

import com.melnevo.index.configuration.ReviewAnalysisConfiguration;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;

import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.core.permissions.roles.EProjectPermission;

/**
 * Determines whether review findings are enabled in the given project.
 */
@Path("api/projects/{project}/review-findings-enabled")
public class ReviewFindingsEnabledService extends ApiBase {

	/**
	 * Checks whether review findings support is enabled.
	 *
	 * @return whether review findings are enabled
	 */
	@GET
	@Operation(summary = "Check review finding enablement",
					description = "Checks whether review findings are enabled in the project", tags = "Review")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public boolean areReviewFindingsEnabled() throws StorageException {
		// The project's meta index is opened without a specific commit, so the flag reflects the
		// current project configuration. Callers need only view permission, since the answer is
		// read-only.
		return ReviewAnalysisConfiguration.isCodeReviewFindingSupportEnabled(openProjectIndex(MetaIndex.class, null));
	}
}
