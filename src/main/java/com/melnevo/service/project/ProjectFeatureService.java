/*
 * Answers three yes/no questions about one project over REST, and each endpoint requires view
 * permission on that project. Each endpoint hands the decision to another component. Review
 * findings are checked in the review analysis configuration at an exact commit. Merge requests are
 * checked by whether the project's storage has a merge-request index. Spec-item analysis is
 * checked by the requirements connector descriptor, using the service's primary public project id
 * and the index layer. Nothing is kept between calls, so every answer is worked out again from
 * storage.
 */
package com.melnevo.service.project;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.configuration.ReviewAnalysisConfiguration;
import com.melnevo.index.merge_request.MergeRequestIndex;
import com.melnevo.index.requirements_tracing.connectors.RequirementsManagementToolConnectorDescriptorBase;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** Service to retrieve feature availability for project. */
@Path("api/projects/{project}/feature")
public class ProjectFeatureService extends ApiBase {

	/** Checks if review findings are enabled in the project for the given code-scope. */
	@GET
	@Path("review-finding")
	@Operation(summary = "Availability of review findings", description = "Returns true if review findings are enabled in the project for the given code-scope.", tags = {
			"Project"})
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public boolean isReviewFindingsEnabled(@QueryParam("uniform-path") UniformPath uniformPath,
			@QueryParam("t") UnresolvedCommitDescriptor commit)
			throws StorageException {
		// The optional commit parameter is resolved to an exact commit first, so the configuration
		// is read as it stood at that commit. The uniform path limits the check to one code scope.
		return ReviewAnalysisConfiguration
				.isCodeReviewFindingSupportEnabled(uniformPath, getProjectStorageSystem(),
						HistoryAccessOption.readCommit(resolveExact(commit)));
	}

	/** Checks if merge requests are setup for the project. */
	@GET
	@Path("merge-request")
	@Operation(summary = "Availability of merge requests", description = "Returns true if merge requests are configured for the project.", tags = {
			"Project"})
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public boolean isMergeRequestsEnabled() throws StorageException {
		// The only test is whether the index exists, and no configuration values are read. A
		// project counts as having merge requests as soon as this index is present in its storage.
		return getProjectStorageSystem().hasIndex(MergeRequestIndex.class);
	}

	/** Determines whether spec-item analysis is enabled for the project. */
	@GET
	@Path("spec-item")
	@Operation(
			summary = "Availability of spec-item analysis",
			description = "Determines whether spec-item analysis is enabled for the project.",
			tags = {"Specification Items"}
	)
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public boolean isSpecItemAnalysisEnabled() throws StorageException {
		// The project is identified by the service's primary public id, not by an internal id.
		return RequirementsManagementToolConnectorDescriptorBase
				.isSpecItemAnalysisEnabled(serviceInfo.getPrimaryPublicId(), getIndexLayer());
	}

}
