/*
 * Serves GET requests on the legacy path p/{project}/resource-type/{uniform-path} by fetching a
 * ResourceTypeService instance from the JAX-RS resource context and handing it the commit, the
 * path and the checkDefaultBranch flag unchanged. Responses carry an ETag built from the analysis
 * state and the request, with a max age of 1. The endpoint is hidden from the generated OpenAPI
 * description and requires VIEW permission on the project.
 */
package org.solmerio.engine.service.resource;

import com.melnevo.core.permissions.roles.EProjectPermission;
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

import org.solmerio.engine.index.resource.utils.EResourceType;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import com.melnevo.service.base.ApiBase;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Exposes {@link ResourceTypeService#getResourceType(UnresolvedCommitDescriptor, UniformPath, boolean)} at the legacy
 * endpoint {@code p/{project}/resource-type/*}
 */
@Cache(eTagContributors = {AnalysisStateContributor.class, RequestContributor.class}, maxAge = 1)
@Path("p/{project}/resource-type/{uniform-path:.*}")
@Hidden
@LegacyApi
public class LegacyResourceTypeService extends ApiBase {

	// Injected by the JAX-RS runtime for each request; it is the only way this class reaches the
	// delegate service.
	@Context
	private ResourceContext resourceContext;

	/**
	 * Returns the resource type (folder, file, etc.) for a resource represented by a uniform path.
	 * Providing the commit (branch:timestamp) is optional. If the type is not found for the given commit, it can
	 * optionally be searched in the default branch head.
	 */
	@GET
	@Operation(
			summary = "Get resource type",
			description = "Retrieves the type of a resource represented by a uniform path",
			tags = {"Metrics"}
	)
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public EResourceType getResourceType(
			@Parameter(
					description = "This parameter can be used to pass a timestamp giving the time (in milliseconds "
							+ "since 1970) for which the data should be provided. This can optionally "
							+ "be prefixed by the name of the branch, followed by a colon.")
			@QueryParam("t") UnresolvedCommitDescriptor commit,
			@Parameter(
					description = "Uniform path to retrieve the resource type for",
					required = true,
					allowEmptyValue = true)
			@PathParam("uniform-path") UniformPath uniformPath,
			@Parameter(description = "Determines if the resource type should be searched in the default branch head in case not found for the given commit.")
			@QueryParam("checkDefaultBranch") boolean checkDefaultBranch) throws StorageException {
		// Going through getResource rather than a constructor gives an instance whose injected
		// members are set up for the current request; a plain new instance would lack them.
		ResourceTypeService resource = resourceContext.getResource(ResourceTypeService.class);
		// No checks happen here; a request without t passes a null commit, and how that case and
		// the default-branch fallback behave is decided in ResourceTypeService.
		return resource.getResourceType(commit, uniformPath, checkDefaultBranch);
	}
}
