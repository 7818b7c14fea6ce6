/*
 * Answers a hidden legacy GET request for the resource type of a uniform path in a project by
 * handing it to ResourceTypeService. The handler takes the optional commit from query parameter t,
 * the path from the URL and the checkDefaultBranch flag. It passes all three unchanged to a
 * delegate obtained from the injected resource context. Responses carry a cache header with maxAge
 * 1 and an ETag built from the analysis state and the request, so a changed analysis or different
 * request parameters produce a different tag.
 */
package com.melnevo.service.resource;

import org.solmerio.engine.service.resource.ResourceTypeService;

import com.melnevo.core.permissions.roles.EProjectPermission;
import org.solmerio.engine.index.resource.utils.EResourceType;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.cache.Cache;
import com.melnevo.service.framework.cache.etag.AnalysisStateContributor;
import com.melnevo.service.framework.cache.etag.RequestContributor;
import com.melnevo.service.framework.versioning.LegacyApi;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.container.ResourceContext;
import jakarta.ws.rs.core.Context;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** Determines the resource type of a given file. */
@Cache(maxAge = 1, eTagContributors = { AnalysisStateContributor.class, RequestContributor.class })
@Path("/p/{project}/resource-type/{uniform-path:.*}")
@Hidden
@LegacyApi
public class LegacyResourceTypeService extends ApiBase {

	// Injected by JAX-RS; used to get ResourceTypeService as a container-managed resource so that
	// its own injected fields are filled in, which constructing it with new would not do.
	@Context
	private ResourceContext resourceContext;

	// The uniform-path template ends in .*, so the path may span several segments or be empty. A
	// missing checkDefaultBranch binds to false, and a missing t leaves commit null.
	@Operation(summary = "Get resource type", description = "Retrieves the type of a resource represented by a uniform path", tags = {
			"Metrics" })
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public EResourceType getResourceType(
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time "
					+ "(in milliseconds since 1970) for which the data should be provided. This can optionally "
					+ "be prefixed by the name of the branch, followed by a colon.") @QueryParam("t") UnresolvedCommitDescriptor commit,
			@Parameter(
					description = "Uniform path to retrieve the resource type for",
					required = true,
					allowEmptyValue = true
			) @PathParam("uniform-path") UniformPath uniformPath,
			@Parameter(description = "Determines if the resource type should be searched in the default " +
					"branch head in case not found for the given commit.") @QueryParam("checkDefaultBranch") boolean checkDefaultBranch
	)
			throws StorageException {
		// Arguments are forwarded untouched, so commit resolution, the fallback to the default
		// branch head and any StorageException all come from ResourceTypeService.
		ResourceTypeService resource = resourceContext.getResource(ResourceTypeService.class);
		return resource.getResourceType(commit, uniformPath, checkDefaultBranch);
	}

}
