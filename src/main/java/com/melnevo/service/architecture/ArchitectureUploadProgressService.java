/*
 * Exposes a read-only REST endpoint under a project's architecture-analysis-progress path that
 * reports the architecture uploads still pending analysis, each mapped to its upload type. The
 * lookup is delegated to ArchitectureAssessmentUtils, using the project's storage system and a
 * history option built exactly from the requested commit.
 */
package com.melnevo.service.architecture;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.architecture.external.ArchitectureUploadAnalysisStateIndex;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.Map;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;

@Path("api/projects/{project}/architecture-analysis-progress")
public class ArchitectureUploadProgressService extends ApiBase {

	/**
	 * Only callers with VIEW permission on the project may read the pending uploads.
	 */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(
			summary = "Get architecture analysis progress.",
			description = "Returns pending architecture uploads.",
			tags = "Architecture"
	)
	public Map<String, ArchitectureUploadAnalysisStateIndex.EArchitectureUploadType> getPendingArchitectureUploads(
			@Parameter(description = "Commit for which the data should be provided.") @QueryParam("t") UnresolvedCommitDescriptor commit)
			throws StorageException {
		// The commit from query parameter t is turned into an exact history option before storage
		// is queried.
		return ArchitectureAssessmentUtils.getUploadsInProgress(getProjectStorageSystem(),
				determineHistoryOptionExact(commit));
	}
}
