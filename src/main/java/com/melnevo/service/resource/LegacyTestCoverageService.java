/*
 * Serves a hidden legacy GET request for the line coverage of a uniform path at an optional
 * commit. It forwards to TestCoverageService.getLegacyTestCoverage, obtained from the injected
 * resource context.
 */
package com.melnevo.service.resource;

import com.melnevo.index.repository.CommitResolutionException;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.versioning.LegacyApi;

import io.swagger.v3.oas.annotations.Hidden;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.container.ResourceContext;
import jakarta.ws.rs.core.Context;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** Service for retrieving the test coverage @see {@link LineCoverageInfo} for a given uniform path. */
@Hidden
@LegacyApi
@Path("p/{project}/test-coverage/{uniformPath: .*}")
public class LegacyTestCoverageService extends ApiBase {

	/**
	 * Source of the container-managed TestCoverageService used by the handler.
	 */
	@Context
	private ResourceContext resourceContext;

	/**
	 * Returns LineCoverageInfo for the path at commit t. Method-accurate coverage is requested
	 * only when include-method-coverage is true, and a missing flag binds to false.
	 */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public LineCoverageInfo getPreCommitStatus(@PathParam("uniformPath") UniformPath uniformPath,
			@QueryParam("t") UnresolvedCommitDescriptor commit,
			@QueryParam("include-method-coverage") boolean includeMethodAccurateCoverage)
			throws StorageException, CommitResolutionException {
		// An empty list fills the delegate's second argument because this route has no parameter
		// to supply it.
		return resourceContext.getResource(TestCoverageService.class)
				.getLegacyTestCoverage(uniformPath, CollectionUtils.emptyList(), commit, includeMethodAccurateCoverage);
	}

}
