/*
 * Exposes a single GET endpoint that returns the name of the project's default branch as a plain
 * string. The caller needs view permission on the project, and the response is cached with a max
 * age of 1 and an ETag built from the analysis state and the request.
 */
package org.solmerio.engine.service.repository;

import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.cache.Cache;
import com.melnevo.service.framework.cache.etag.AnalysisStateContributor;
import com.melnevo.service.framework.cache.etag.RequestContributor;
import com.melnevo.service.framework.versioning.PublicApi;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;

import com.melnevo.core.index.CommitDescriptorIndex;
import org.solmerio.engine.persistence.store.StorageException;
import com.melnevo.service.base.ApiBase;

@Path("api/projects/{project}/default-branch")
public class ProjectDefaultBranchService extends ApiBase {

	/**
	 * GET-based handler for retrieving the default branch name.
	 */
	@GET
	@PublicApi(since = EMelnevoVersion.VERSION_6_5_0)
	@Operation(summary = "Get the default branch name", description = "Get the default branch name", tags = "Project")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Cache(maxAge = 1, eTagContributors = { AnalysisStateContributor.class, RequestContributor.class })
	public String getDefaultBranchNameGetRequest() throws StorageException {
		// The name is read from the CommitDescriptorIndex, not from the repository status that the
		// branch-listing services use.
		return openProjectIndex(CommitDescriptorIndex.class, null).getDefaultBranchName();
	}

}
