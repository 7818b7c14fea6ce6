/*
 * Keeps the legacy project creation path working with project configurations in the unmigrated V89
 * format, delegating to ProjectConfigurationService and ProjectService. The GET method returns one
 * project's configuration to users who may view it. The PUT method either creates a project or
 * only updates its configuration, and checks permissions itself because the required permission
 * depends on whether the project id already resolves.
 */
package com.melnevo.service.project;

import org.solmerio.engine.index.core.ProjectIndex;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.migration.v88_project_alias.V89ProjectConfigurationUnmigrated;
import com.melnevo.service.admin.IProjectServiceApi;
import com.melnevo.service.admin.ProjectService;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresNoPermission;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.versioning.LegacyApi;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import jakarta.ws.rs.BadRequestException;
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

/** Legacy path for {@link ProjectCreationService}. */
@Hidden
@LegacyApi
@Path("create-project")
public class LegacyProjectCreationService extends ApiBase {

	@Context
	private ResourceContext resourceContext;

	/**
	 * @param skipAliasResolution whether to skip the resolution of a project alias, in case the project id is
	 *                            directly provided
	 */
	@GET
	@Path("{project}")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public V89ProjectConfigurationUnmigrated getProjectConfiguration(@PathParam("project") PublicProjectId projectId,
			@Parameter(description = "Allows to skip resolution of project alias in case project id is directly provided") @QueryParam("skip-alias-resolution") boolean skipAliasResolution)
			throws StorageException {
		// How the configuration is found, including alias resolution, is left to the delegate;
		// skipAliasResolution is passed through as given.
		var projectConfigurationService = resourceContext.getResource(ProjectConfigurationService.class);
		return projectConfigurationService.getProjectConfigurationMelnevo56To70(projectId, skipAliasResolution);
	}

	@PUT
	@RequiresNoPermission(description = "Have to check permissions manually because they depend on whether this is a request for project create or edit.")
	public Response createOrEditProject(@RequestBody V89ProjectConfigurationUnmigrated projectConfiguration,
			@Parameter(description = "Parameter for controlling whether to perform a re-analyze of the project if required (see also {@link #projectReAnalysisRequired(ProjectConfiguration)}) when changing the project configuration. Certain connector parameter  changes require the project to be re-analyzed for consistency reasons. This flag indicates that the user agreed for a re-analysis.") @QueryParam("reanalyze-if-required") boolean reanalyzeIfRequired,
			@Parameter(description = "Indicates whether to copy all data (ext. uploads, finding exclusions, etc.) from an existing project. The value is the project id.") @QueryParam("copy-data-from-project") PublicProjectId projectToCopyDataFrom,
			@Parameter(description = "Indicates whether to skip validation of the project. Can be used to force project creation despite validation errors.") @QueryParam("skip-project-validation") boolean skipProjectValidation,
			@Parameter(description = "Parameter for indicating that a PUT request should only update the project configuration as opposed to creating a project.") @QueryParam("only-config-update") boolean onlyConfigUpdate)
			throws BadRequestException, StorageException {
		// Permissions are checked before anything changes: an id that resolves to no project needs
		// the global right to create projects, while an existing project needs edit permission on
		// it. For example, a body whose id is not yet in the project index is checked only against
		// CREATE_PROJECTS.
		ProjectIndex projectIndex = getGlobalStorageSystem().openGlobalIndex(ProjectIndex.class);
		PublicProjectId projectId = new PublicProjectId(projectConfiguration.id);
		if (projectIndex.tryResolveProject(projectId).isEmpty()) {
			getPermissions().checkGlobalPermission(EGlobalPermission.CREATE_PROJECTS);
		} else {
			getPermissions().checkProjectPermission(projectId, EProjectPermission.EDIT);
		}
		ProjectConfigurationService projectConfigurationService = resourceContext.getResource(
				ProjectConfigurationService.class);
		ProjectService projectService = resourceContext.getResource(ProjectService.class);
		try {
			// With only-config-update the configuration is edited and the delegate's result
			// becomes the second value of the ProjectUpdateResult; reanalyze-if-required is read
			// only on this path, and copy-data-from-project only on the creation path below.
			if (onlyConfigUpdate) {
				return Response.ok().entity(new IProjectServiceApi.ProjectUpdateResult("success",
						projectConfigurationService.editProjectWithConfigurationMelnevo56To70(projectConfiguration,
								reanalyzeIfRequired, skipProjectValidation))).build();
			}
			// Creation reports success with true once createProjectLegacy56To70 returns without
			// throwing.
			projectService.createProjectLegacy56To70(projectConfiguration, projectToCopyDataFrom,
					skipProjectValidation);
			return Response.ok().entity(new IProjectServiceApi.ProjectUpdateResult("success", true)).build();
		} catch (BadRequestException e) {
			// A BadRequestException that carries a response is not passed on as an error: its
			// entity, cast to a String, becomes the message of a ProjectUpdateResult marked false,
			// answered with status 200. Without a response the exception is rethrown to the
			// framework.
			if (e.getResponse() != null) {
				return Response.ok().entity(new IProjectServiceApi.ProjectUpdateResult(
						(String) e.getResponse().getEntity(), false
				)).build();
			} else {
				throw e;
			}
		}
	}
}
