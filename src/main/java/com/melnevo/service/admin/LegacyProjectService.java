package com.melnevo.service.admin;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresNoPermission;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.util.LegacyApiUtils;
import com.melnevo.service.framework.versioning.LegacyApi;
import com.melnevo.index.migration.v88_project_alias.V89ProjectInfoUnmigrated;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.container.ResourceContext;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;

/** Endpoint to retrieve, configure, and delete projects. */
@Hidden
@LegacyApi
@Path("projects")
public class LegacyProjectService extends ApiBase {

	/**
	 * Injected per request; used to get managed ProjectService instances for delegation.
	 */
	@Context
	private ResourceContext resourceContext;

	/**
	 * See {@link ProjectService#getAllProjectAliasesOrIds}
	 * <p>
	 * This endpoint is kept for backwards compatibility and should NOT be used. Use
	 * {@link ProjectService#getAllProjectAliasesOrIds} or {@link ProjectService#getAllProjectsLegacy} instead.
	 * </p>
	 */
	@GET
	@RequiresNoPermission(description = "Only projects visible to the user are returned in the get all queries.")
	public Object getAllProjects(@QueryParam("include-deleting") boolean includeDeleting,
								 @QueryParam("include-reanalyzing") boolean includeReanalyzing,
								 @QueryParam("detail") @DefaultValue("false") boolean detail) throws StorageException {
		// ProjectService is obtained through the resource context rather than constructed, so it
		// gets the same injected request state and permission checks as a direct call.
		var resource = resourceContext.getResource(ProjectService.class);
		// The detail flag picks between two response shapes under one path: full legacy project
		// objects, or only the aliases or IDs.
		if (detail) {
			return resource.getAllProjectsLegacy(includeDeleting, includeReanalyzing);
		} else {
			return resource.getAllProjectAliasesOrIds(includeDeleting, includeReanalyzing);
		}
	}

	/**
	 * See {@link ProjectService#getProjectLegacy}
	 * <p>
	 * This endpoint is kept for backwards compatibility and should NOT be used. Use
	 * {@link ProjectService#getProject} or {@link ProjectService#getProjectLegacy} instead.
	 * </p>
	 */
	@GET
	@Path("{projectId}")
	@RequiresNoPermission
	public Object getProject(@PathParam("projectId") PublicProjectId projectId,
							 @QueryParam("exists") boolean exists) throws StorageException {
		var resource = resourceContext.getResource(ProjectService.class);
		// With exists set, the answer is a bare boolean; a project the caller may not read is
		// answered as missing, so callers can't probe for projects they may not see.
		if (exists) {
			return resource.getProject(projectId) != null && getPermissions().mayReadProject(projectId);
		} else {
			// Read access is checked here, because the endpoint itself declares no permission and
			// the full project info must not leak.
			getPermissions().checkReadInProject(projectId);
			return resource.getProjectLegacy(projectId);
		}
	}

	/**
	 * See {@link ProjectService#deleteProject}
	 * <p>
	 * This endpoint is kept for backwards compatibility and should NOT be used. Use
	 * {@link ProjectService#deleteProject} instead.
	 * </p>
	 */
	@DELETE
	@Path("{project}")
	@RequiresProjectPermission(EProjectPermission.DELETE)
	public Response deleteProject(@PathParam("project") PublicProjectId projectId,
								  @QueryParam("force-delete") boolean forceDelete,
								  @QueryParam("delete-all-assignments") boolean deleteAllAssignments,
								  @QueryParam("delete-all-dashboards") boolean deleteAllDashboards) throws StorageException {
		// The final true is passed through unchanged for every legacy delete call; the success
		// wrapper turns the call into a response rather than returning the service's own result.
		return LegacyApiUtils.apiCallWithSuccess(ProjectService.class, resourceContext,
				resource -> resource.deleteProject(projectId, forceDelete, deleteAllAssignments, deleteAllDashboards,
						true));
	}

	/**
	 * See {@link ProjectService#editProjectLegacy}
	 * <p>
	 * This endpoint is kept for backwards compatibility and should NOT be used. Use
	 * {@link ProjectService#editProjectLegacy} instead.
	 * </p>
	 */
	@PUT
	@Path("{project}")
	@RequiresProjectPermission(EProjectPermission.EDIT)
	public IProjectServiceApi.ProjectUpdateResult editProject(@PathParam("project") PublicProjectId projectId,
										   @RequestBody V89ProjectInfoUnmigrated newProjectInfo) throws StorageException {
		// The body keeps the unmigrated legacy project info type so older clients can still send
		// it; conversion is left to editProjectLegacy.
		return LegacyApiUtils.apiCallWithResult(ProjectService.class, resourceContext,
				resource -> resource.editProjectLegacy(projectId, newProjectInfo));
	}

}
