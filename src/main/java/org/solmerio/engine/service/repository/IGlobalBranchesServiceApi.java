/*
 * Declares the JAX-RS contract for three GET endpoints that take a repeated projects query
 * parameter: the merged branches, the default-branch path and the recent-branches path. Each
 * endpoint needs no permission at the framework level, so visibility filtering is left to the
 * implementation. Each one carries Swagger documentation and a cache setting with maxAge 1, whose
 * ETag is built by the analysis-state and request contributors. Every string used in the
 * annotations is a constant in this interface, as annotation values require.
 */
package org.solmerio.engine.service.repository;

import com.melnevo.service.framework.authorization.RequiresNoPermission;
import com.melnevo.service.framework.cache.Cache;
import com.melnevo.service.framework.cache.etag.AnalysisStateContributor;
import com.melnevo.service.framework.cache.etag.RequestContributor;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.List;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import com.melnevo.service.repository.BranchesInfo;

public interface IGlobalBranchesServiceApi {

	/**
	 * The {@code projects} parameter of the branches endpoints.
	 */
	String PROJECTS_PARAMETER = "projects";

	/**
	 * The description of the {@code projects} parameter.
	 */
	String PROJECTS_PARAMETER_DESCRIPTION = "A list of project IDs. When not specified it defaults to \"all projects\"";
	String GET_BRANCHES_SUMMARY = "Get multi project branches";
	String GET_BRANCHES_DESCRIPTION = "Gets the branches for multiple projects as BranchesInfo";
	String GET_DEFAULT_BRANCH_NO_CONTENT_RESPONSE_DESCRIPTION = "No visible projects available.";
	String GET_DEFAULT_BRANCH_SUMMARY = "Get multi project default branch";
	String GET_DEFAULT_BRANCH_DESCRIPTION = "Gets the default branch of one the specified projects.";
	String GET_RECENT_BRANCHES_SUMMARY = "Get multi project recent branches";
	String GET_RECENT_BRANCHES_DESCRIPTION = "Gets the recent branches for multiple projects.";

	@GET
	@RequiresNoPermission
	@Operation(summary = GET_BRANCHES_SUMMARY, description = GET_BRANCHES_DESCRIPTION, tags = { "Project" })
	@Cache(maxAge = 1, eTagContributors = { AnalysisStateContributor.class, RequestContributor.class })
	BranchesInfo getGlobalBranchesGetRequest(
			@QueryParam(PROJECTS_PARAMETER) @Parameter(description = PROJECTS_PARAMETER_DESCRIPTION) List<PublicProjectId> projectIds,
			@BeanParam BranchesServiceRequestOptions branchesServiceRequestOptions) throws StorageException;

	/**
	 * This can return no body; the declared 204 response covers the null the implementation gives
	 * when no project is visible.
	 */
	@GET
	@Path("default-branch")
	@RequiresNoPermission
	@Operation(summary = GET_DEFAULT_BRANCH_SUMMARY, description = GET_DEFAULT_BRANCH_DESCRIPTION, responses = @ApiResponse(responseCode = "204", description = GET_DEFAULT_BRANCH_NO_CONTENT_RESPONSE_DESCRIPTION), tags = { "Project" })
	@Cache(maxAge = 1, eTagContributors = { AnalysisStateContributor.class, RequestContributor.class })
	String getGlobalDefaultBranchGetRequest(
			@QueryParam(PROJECTS_PARAMETER) @Parameter(description = PROJECTS_PARAMETER_DESCRIPTION) List<PublicProjectId> projectIds)
			throws StorageException;

	@GET
	@Path("recent-branches")
	@RequiresNoPermission
	@Operation(summary = GET_RECENT_BRANCHES_SUMMARY, description = GET_RECENT_BRANCHES_DESCRIPTION, tags = { "Project" })
	@Cache(maxAge = 1, eTagContributors = { AnalysisStateContributor.class, RequestContributor.class })
	List<String> getGlobalRecentBranchesGetRequest(
			@QueryParam(PROJECTS_PARAMETER) @Parameter(description = PROJECTS_PARAMETER_DESCRIPTION) List<PublicProjectId> projectIds)
			throws StorageException;
}
