/*
 * Legacy lookup of one finding by id at p/{project}/findings-by-id/{id}, requiring VIEW. It
 * forwards to FindingsService through LegacyApiUtils.apiCallWithResult, and the include-diff-info
 * flag chooses which of two delegate methods runs. Errors pass through the mapping that
 * LegacyApiUtils.wrapNotFoundInBadRequest supplies, so the legacy client sees the failure shape
 * this old API uses.
 */
package com.melnevo.service.findings;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.util.LegacyApiUtils;
import com.melnevo.service.framework.versioning.LegacyApi;

import io.swagger.v3.oas.annotations.Hidden;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.container.ResourceContext;
import jakarta.ws.rs.core.Context;

import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Returns findings identified by finding id.
 */
@Hidden
@LegacyApi
@Path("p/{project}/findings-by-id/{id}")
public class LegacyFindingsService extends FindingsIntroductionRemovalServiceBase {

	/**
	 * Query parameter that adds diff information to the returned finding.
	 */
	private static final String DIFF_PARAMETER_NAME = "include-diff-info";

	/**
	 * Passed to apiCallWithResult, which uses it to obtain the FindingsService instance.
	 */
	@Context
	private ResourceContext resourceContext;

	/**
	 * Returns the finding and optionally its diff information identified by the given finding id.
	 */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public TrackedFinding getFinding(@PathParam("id") String findingId,
									 @QueryParam(DIFF_PARAMETER_NAME) boolean includeDiffInfo,
									 @QueryParam("t") UnresolvedCommitDescriptor commit)
			throws StorageException {

		// The lambda runs against the FindingsService instance, and the commit is forwarded
		// unresolved; its result becomes this method's result.
		return LegacyApiUtils.apiCallWithResult(FindingsService.class, resourceContext, resource -> {
			// include-diff-info=true uses getFindingWithDiffInfo; the default false uses the plain
			// getFinding.
			if (includeDiffInfo) {
				return resource.getFindingWithDiffInfo(findingId, commit);
			} else {
				return resource.getFinding(findingId, commit);
			}
		}, LegacyApiUtils.wrapNotFoundInBadRequest());
	}
}
