/*
 * JAX-RS contract for listing, reading, editing, creating and deleting projects, and for recording
 * a user's visit to one. Four operations exist twice. The current form uses ProjectInfo or
 * ProjectConfiguration with InternalProjectId or IProjectId. The legacy form is bound to the same
 * HTTP method and path and takes or returns the V89 unmigrated types keyed by PublicProjectId. The
 * list queries share the include-deleting and include-reanalyzing flags, and their permission
 * annotations only state that results are limited to projects the user can see. Both edit forms
 * return a ProjectUpdateResult telling the client whether re-analysis is needed.
 */
package org.solmerio.engine.service.admin;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.migration.v88_project_alias.V89ProjectConfigurationUnmigrated;
import com.melnevo.index.migration.v88_project_alias.V89ProjectInfoUnmigrated;
import com.melnevo.service.framework.NoProjectStorageSystem;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;
import com.melnevo.service.framework.authorization.RequiresNoPermission;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.versioning.PublicApi;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotAuthorizedException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;

import java.util.List;

import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** Project service */
public interface ProjectServiceApi {

	/** @return A list of all projects that are visible to the current user. */
	@GET
	@RequiresNoPermission(description = "Only projects visible to the user are returned in the get all queries.")
	@Operation(summary = "Get projects", tags = "Project", description = "Returns a list of all projects.")
	@PublicApi(since = EMelnevoVersion.VERSION_7_1_0)
	List<ProjectInfo> getAllProjects(
			@QueryParam("include-deleting") @Parameter(description = "Whether to include projects marked as deleted or not.") boolean includeDeleting,
			@QueryParam("include-reanalyzing") @Parameter(description = "Whether to include reanalyzing projects or not.") boolean includeReanalyzing)
			throws StorageException;

	/** The legacy endpoint for backward compatibility. **/
	@GET
	@RequiresNoPermission(description = "Only projects visible to the user are returned in the get all queries.")
	@Operation(summary = "Get projects", tags = "Project", description = "Returns a list of all projects.")
	@PublicApi(since = EMelnevoVersion.VERSION_5_2_0, deprecatedSince = EMelnevoVersion.VERSION_7_1_0)
	List<V89ProjectInfoUnmigrated> getAllProjectsLegacy(
			@QueryParam("include-deleting") @Parameter(description = "Whether to include projects marked as deleted or not.") boolean includeDeleting,
			@QueryParam("include-reanalyzing") @Parameter(description = "Whether to include reanalyzing projects or not.") boolean includeReanalyzing)
			throws StorageException;

	/**
	 * Returns a list of project aliases, except if no alias is defined, the
	 * project ID will be used as an identifier.
	 */
	@GET
	@Path("aliases")
	@RequiresNoPermission(description = "Only projects visible to the user are returned in the get all queries.")
	@Operation(summary = "Get project aliases", tags = "Project", description = "Returns all projects by their primary aliases (if set) or id.")
	@PublicApi(since = EMelnevoVersion.VERSION_5_2_0, deprecatedSince = EMelnevoVersion.VERSION_7_1_0)
	String[] getAllProjectAliasesOrIds(
			@QueryParam("include-deleting") @Parameter(description = "Whether to include projects marked as deleted or not.") boolean includeDeleting,
			@QueryParam("include-reanalyzing") @Parameter(description = "Whether to include reanalyzing projects or not.") boolean includeReanalyzing)
			throws StorageException;

	/** Returns a list of all primary project ids. */
	@GET
	@Path("ids")
	@RequiresNoPermission(description = "Only projects visible to the user are returned in the get all queries.")
	@Operation(summary = "Get project IDs", tags = "Project", description = "Returns all primary project IDs.")
	@PublicApi(since = EMelnevoVersion.VERSION_7_1_0)
	List<String> getAllProjectIds(
			@QueryParam("include-deleting") @Parameter(description = "Whether to include projects marked as deleted or not.") boolean includeDeleting,
			@QueryParam("include-reanalyzing") @Parameter(description = "Whether to include reanalyzing projects or not.") boolean includeReanalyzing)
			throws StorageException;

	/** GET a single project */
	@GET
	@Path("{project}")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get project", tags = "Project", description = "Returns details on a project.")
	@PublicApi(since = EMelnevoVersion.VERSION_7_1_0)
	ProjectInfo getProject(@PathParam("project") IProjectId projectId) throws StorageException;

	/** The legacy endpoint for backward compatibility. **/
	@GET
	@Path("{project}")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get project", tags = "Project", description = "Returns details on a project.")
	@PublicApi(since = EMelnevoVersion.VERSION_5_2_0, deprecatedSince = EMelnevoVersion.VERSION_7_1_0)
	V89ProjectInfoUnmigrated getProjectLegacy(
			@PathParam("project") PublicProjectId projectId) throws StorageException;

	/**
	 * PUT a new ProjectInfo.
	 *
	 * @return A response object indicating the result of the update.
	 */
	@PUT
	@Path("{project}")
	@RequiresProjectPermission(EProjectPermission.EDIT)
	@Operation(summary = "Update project", tags = "Project", description = "Updates an existing project.", responses = {
					@ApiResponse(responseCode = "400", description = "Invalid alias supplied or resource ID does not match supplied ProjectInfo")
	})
	@PublicApi(since = EMelnevoVersion.VERSION_7_1_0)
	ProjectUpdateResult editProject(
			@PathParam("project") InternalProjectId projectId, @RequestBody ProjectInfo projectInfo) throws StorageException;

	/** The legacy endpoint for backward compatibility. **/
	@PUT
	@Path("{project}")
	@RequiresProjectPermission(EProjectPermission.EDIT)
	@Operation(summary = "Update project", tags = "Project", description = "Updates an existing project.", responses = {
					@ApiResponse(responseCode = "400", description = "Invalid alias supplied or resource ID does not match supplied ProjectInfo")
	})
	@PublicApi(since = EMelnevoVersion.VERSION_5_2_0, deprecatedSince = EMelnevoVersion.VERSION_7_1_0)
	ProjectUpdateResult editProjectLegacy(
			@PathParam("project") PublicProjectId projectId, @RequestBody V89ProjectInfoUnmigrated projectInfo)
			throws StorageException;

	/** POST to create a new project. */
	@POST
	@RequiresGlobalPermission(EGlobalPermission.CREATE_PROJECTS)
	@Operation(summary = "Create project", description = "Creates project based on provided project configuration.", tags = "Project", responses = {
					@ApiResponse(responseCode = "201", description = "Project created based on provided configuration."),
					@ApiResponse(responseCode = "400", description = "Project validation error occurred.")
	})
	@PublicApi(since = EMelnevoVersion.VERSION_7_1_0)
	Response createProject(@RequestBody ProjectConfiguration projectConfiguration,
						   @Parameter(description = "Indicates whether to copy all data (ext. uploads, finding exclusions, etc.) from an existing project. The value is the project id.")
						   @QueryParam("copy-data-from-project") PublicProjectId copyDataFromProject,
						   @Parameter(description = "Indicates whether to skip validation of the project. Can be used to force project creation despite validation errors.")
						   @QueryParam("skip-project-validation") boolean skipProjectValidation) throws StorageException;

	/** The legacy endpoint for backward compatibility. POST to create a new project. */
	@POST
	@RequiresGlobalPermission(EGlobalPermission.CREATE_PROJECTS)
	@Operation(summary = "Create project", description = "Creates project based on provided project configuration.", tags = "Project", responses = {
					@ApiResponse(responseCode = "201", description = "Project created based on provided configuration."),
					@ApiResponse(responseCode = "400", description = "Project validation error occurred.")
	})
	@PublicApi(since = EMelnevoVersion.VERSION_5_6_0, deprecatedSince = EMelnevoVersion.VERSION_7_1_0)
	Response createProjectLegacy(@RequestBody V89ProjectConfigurationUnmigrated projectConfiguration,
						   @Parameter(description = "Indicates whether to copy all data (ext. uploads, finding exclusions, etc.) from an existing project. The value is the project id.")
						   @QueryParam("copy-data-from-project") PublicProjectId copyDataFromProject,
						   @Parameter(description = "Indicates whether to skip validation of the project. Can be used to force project creation despite validation errors.")
						   @QueryParam("skip-project-validation") boolean skipProjectValidation) throws StorageException;

	/**
	 * Deletes the project.
	 *
	 * @param projectId            The project to delete
	 * @param forceDelete          If this is <code>true</code>, delete the project regardless of
	 *                             its current deletion or re-analysis state.
	 * @param deleteAllAssignments If this is <code>true</code>, delete all current role
	 *                             assignments of the project.
	 * @param deleteAllDashboards  If this is <code>true</code>, delete dashboards that only refer
	 *                             to the deleted project or non-existing projects.
	 */
	@DELETE
	@Path("{project}")
	@Operation(summary = "Delete project", tags = "Project", description = "Deletes a project.")
	@RequiresProjectPermission(EProjectPermission.DELETE)
	@NoProjectStorageSystem
	@Consumes("*/*")
	@Produces("*/*")
	@PublicApi(since = EMelnevoVersion.VERSION_5_2_0)
	void deleteProject(@PathParam("project") PublicProjectId projectId,
					   @Parameter(description = "Whether to force project deletion regardless of current deletion or re-analysis state.")
					   @QueryParam("force-delete") boolean forceDelete,
					   @Parameter(description = "Whether all current role assignments should be deleted. " +
							   "Otherwise these can be reimported if a project with the same id or alias is created.")
					   @QueryParam("delete-all-assignments") boolean deleteAllAssignments,
					   @Parameter(description = "Whether dashboards that only refer to the project to delete or/and non-existing projects should be deleted.")
					   @QueryParam("delete-all-dashboards") boolean deleteAllDashboards) throws StorageException, NotAuthorizedException;

	/**
	 * Sets the project as visited by the current user.
	 */
	@POST
	@Path("{project}/visited")
	@Operation(summary = "Register project visit", tags = "Project", description = "Notifies the server that the user visited a project. This is used to display information about the most recently visited projects in the project selector.")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	void registerProjectViewedByUser() throws StorageException;

	/** Container class for a project edit result containing information on whether re-analysis is necessary and an optional message. */
	@ExportToTypeScript
	class ProjectUpdateResult {

		/** Whether re-analysis is necessary for the project. */
		@JsonProperty("reAnalysisIsRequired")
		private final boolean reAnalysisIsRequired;

		/** An optional message if communication with the user is necessary. */
		@JsonProperty("message")
		private final String message;

		/**
		 * The message comes first and the flag second, the reverse of the field order. The class
		 * has no getters, so the values are exposed only through Jackson under the JsonProperty
		 * names.
		 */
		public ProjectUpdateResult(String message, boolean reAnalysisIsRequired) {
			this.reAnalysisIsRequired = reAnalysisIsRequired;
			this.message = message;
		}
	}

}
