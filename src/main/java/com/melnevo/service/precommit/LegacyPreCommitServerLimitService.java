/*
 * Serves the pre-commit server limits under a legacy path by passing the GET request to
 * PreCommitServerLimitService and returning its result unchanged.
 */
package com.melnevo.service.precommit;

import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresNoPermission;
import com.melnevo.service.framework.versioning.LegacyApi;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.container.ResourceContext;
import jakarta.ws.rs.core.Context;

import org.solmerio.engine.persistence.store.StorageException;

/** Legacy path for {@link PreCommitServerLimitService}. */
@Hidden
@LegacyApi
@Path("pre-commit-server-limits")
public class LegacyPreCommitServerLimitService extends ApiBase {

	@Context
	private ResourceContext resourceContext;

	/**
	 * Returns limits the server enforces on pre-commit analysis, e.g. number of files or file size.
	 *
	 * @return structured response
	 */
	@GET
	@Operation(summary = "Get pre-commit server limits", description = "Returns the configured limits for pre-commit analysis (file count, file size, etc.).", tags = {"Pre-Commit"})
	@RequiresNoPermission
	public PreCommitServerLimits getPreCommitServerLimits() throws StorageException {
		// ResourceContext.getResource returns an instance of the target service with its context
		// injections done, so the delegate runs as if it had received the request itself; no
		// permission is required on this path either.
		return resourceContext.getResource(PreCommitServerLimitService.class).getPreCommitServerLimits();
	}

}
