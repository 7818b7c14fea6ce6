/*
 * Declares the JAX-RS contract for listing, reading, editing, creating and deleting projects, plus
 * recording a user's visit. Authorization is stated per method through annotations: listings need
 * no permission and carry a note that only visible projects are returned, while other calls
 * require project VIEW, EDIT or DELETE, or the global CREATE_PROJECTS permission. Several
 * operations come in a current and a legacy form that share HTTP method and path and differ in
 * their payload or identifier types and in the version range given by @PublicApi. For each such
 * family the ranges meet end to end, so a new form starts at the version where the older one is
 * deprecated.
 */
package com.melnevo.service.admin;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.configuration.AnalysisProfileValidationResult;
import com.melnevo.index.configuration.ConnectorValidationResult;
import com.melnevo.service.framework.NoProjectStorageSystem;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;
import com.melnevo.service.framework.authorization.RequiresNoPermission;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.versioning.PublicApi;
import com.melnevo.index.migration.code_scopes.ProjectConfiguration71To98;
import com.melnevo.index.migration.v88_project_alias.V89ProjectConfigurationUnmigrated;
import com.melnevo.index.migration.v88_project_alias.V89ProjectInfoUnmigrated;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotAuthorizedException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;

import java.util.List;

import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * The listing endpoints all take the same two boolean query flags, include-deleting and
 * include-reanalyzing; when absent they bind as false. Aliases-or-ids is marked public from
 * VERSION_5_2_0 and deprecated at VERSION_7_1_0, the version from which the plain id listing is
 * public, so the two cover consecutive ranges.
 */
public interface IProjectServiceApi {

	/**
	 * Returns the details about all projects.
	 */
	@GET
	@RequiresNoPermission(description = "Only projects visible to the user are returned in the get all queries.")
	@Operation(tags = "Project", summary = "Get projects", description = "Returns a list of all projects.")
	@PublicApi(since = EMelnevoVersion.VERSION_7_1_0)
	List<ProjectInfo> getAllProjects(@QueryParam("include-deleting") @Parameter(description = "Whether to include projects marked as deleted or not.") boolean includeDeleting,
			@QueryParam("include-reanalyzing") @Parameter(description = "Whether to include reanalyzing projects or not.") boolean includeReanalyzing) throws StorageException;

	/**
	 * Same GET on the collection root and the same query flags as getAllProjects, but the entries
	 * are returned as V89ProjectInfoUnmigrated. Its range runs from VERSION_5_2_0 until the
	 * deprecation at VERSION_7_1_0, which is where getAllProjects begins, so older clients keep
	 * receiving the pre-migration shape of project info.
	 */
	@GET
	@RequiresNoPermission(description = "Only projects visible to the user are returned in the get all queries.")
	@Operation(tags = "Project", summary = "Get projects", description = "Returns a list of all projects.")
	@PublicApi(since = EMelnevoVersion.VERSION_5_2_0, deprecatedSince = EMelnevoVersion.VERSION_7_1_0)
	List<V89ProjectInfoUnmigrated> getAllProjectsLegacy(@QueryParam("include-deleting") @Parameter(description = "Whether to include projects marked as deleted or not.") boolean includeDeleting,
			@QueryParam("include-reanalyzing") @Parameter(description = "Whether to include reanalyzing projects or not.") boolean includeReanalyzing) throws StorageException;

	/**
	 * Returns the primary aliases for all projects
	 *
	 * @return array of aliases. Never <code>null</code>.
	 */
	@GET
	@Path("aliases")
	@RequiresNoPermission(description = "Only projects visible to the user are returned in the get all queries.")
	@Operation(tags = "Project", summary = "Get project aliases", description = "Returns all projects by their primary aliases (if set) or id.")
	@PublicApi(since = EMelnevoVersion.VERSION_5_2_0, deprecatedSince = EMelnevoVersion.VERSION_7_1_0)
	String[] getAllProjectAliasesOrIds(@QueryParam("include-deleting") @Parameter(description = "Whether to include projects marked as deleted or not.") boolean includeDeleting,
			@QueryParam("include-reanalyzing") @Parameter(description = "Whether to include reanalyzing projects or not.") boolean includeReanalyzing) throws StorageException;

	/**
	 * Returns the ids of all projects
	 *
	 * @return list of ids. Never <code>null</code>.
	 */
	@GET
	@Path("ids")
	@RequiresNoPermission(description = "Only projects visible to the user are returned in the get all queries.")
	@Operation(tags = "Project", summary = "Get project IDs", description = "Returns all primary project IDs.")
	@PublicApi(since = EMelnevoVersion.VERSION_7_1_0)
	List<String> getAllProjectIds(@QueryParam("include-deleting") @Parameter(description = "Whether to include projects marked as deleted or not.") boolean includeDeleting,
			@QueryParam("include-reanalyzing") @Parameter(description = "Whether to include reanalyzing projects or not.") boolean includeReanalyzing) throws StorageException;

	/**
	 * Returns the details about a project.
	 *
	 * @return the project details. Never <code>null</code>.
	 */
	@GET
	@Path("{project}")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(tags = "Project", summary = "Get project", description = "Returns details on a project.")
	@PublicApi(since = EMelnevoVersion.VERSION_7_1_0)
	ProjectInfo getProject(@PathParam("project") IProjectId projectId) throws StorageException;

	/**
	 * Shares the GET on {project} with getProject but binds the path segment as a PublicProjectId
	 * instead of an IProjectId and returns the unmigrated info type. It is deprecated at
	 * VERSION_7_1_0, the version from which getProject is public, and needs the same project VIEW
	 * permission.
	 */
	@GET
	@Path("{project}")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(tags = "Project", summary = "Get project", description = "Returns details on a project.")
	@PublicApi(since = EMelnevoVersion.VERSION_5_2_0, deprecatedSince = EMelnevoVersion.VERSION_7_1_0)
	V89ProjectInfoUnmigrated getProjectLegacy(@PathParam("project") PublicProjectId projectId) throws StorageException;

	/**
	 * Edits a project with the given id
	 *
	 * @param projectId   the id of the project to edit
	 * @param projectInfo the parameters for editing the project (as a {@link ProjectInfo} object)
	 * @return the result of the operation as a {@link ProjectUpdateResult}
	 * @throws StorageException if saving modified configuration failed
	 */
	@PUT
	@Path("{project}")
	@RequiresProjectPermission(EProjectPermission.EDIT)
	@Operation(tags = "Project", summary = "Update project", description = "Updates an existing project.", responses = {
			@ApiResponse(responseCode = "400", description = "Invalid alias supplied or resource ID does not match supplied ProjectInfo") })
	@PublicApi(since = EMelnevoVersion.VERSION_7_1_0)
	ProjectUpdateResult editProject(@PathParam("project") InternalProjectId projectId,
			@RequestBody ProjectInfo projectInfo) throws StorageException;

	/**
	 * Legacy twin of editProject on the same PUT path and EDIT permission: the id is bound as
	 * PublicProjectId rather than InternalProjectId and the body is read as
	 * V89ProjectInfoUnmigrated. Both forms return ProjectUpdateResult, so the response shape is
	 * the same across the version ranges, and both declare the same 400 response for an invalid
	 * alias or an id that does not match the body.
	 */
	@PUT
	@Path("{project}")
	@RequiresProjectPermission(EProjectPermission.EDIT)
	@Operation(tags = "Project", summary = "Update project", description = "Updates an existing project.", responses = {
			@ApiResponse(responseCode = "400", description = "Invalid alias supplied or resource ID does not match supplied ProjectInfo") })
	@PublicApi(since = EMelnevoVersion.VERSION_5_2_0, deprecatedSince = EMelnevoVersion.VERSION_7_1_0)
	ProjectUpdateResult editProjectLegacy(@PathParam("project") PublicProjectId projectId,
			@RequestBody V89ProjectInfoUnmigrated projectInfo) throws StorageException;

	/**
	 * Creates a new project based on the provided project configuration.
	 */
	@POST
	@RequiresGlobalPermission(EGlobalPermission.CREATE_PROJECTS)
	@Operation(summary = "Create project", responses = {
			@ApiResponse(responseCode = "201", description = "Project created based on provided configuration."),
			@ApiResponse(responseCode = "400", description = "Project validation error occurred.", content = @Content(mediaType = "application/json", schema = @Schema(oneOf = {
					AnalysisProfileValidationResult.class,
					ConnectorValidationResult.class })))
	}, description = "Creates project based on provided project configuration.", tags = { "Project" })
	@PublicApi(since = EMelnevoVersion.VERSION_9_9_0)
	Response createProject(@RequestBody ProjectConfiguration projectConfiguration,
			@Parameter(description = "Indicates whether to copy all data (ext. uploads, finding exclusions, etc.) from an existing project. The value is the project id.") @QueryParam("copy-data-from-project") PublicProjectId projectToCopyDataFrom,
			@Parameter(description = "Indicates whether to skip validation of the project. Can be used to force project creation despite validation errors.") @QueryParam("skip-project-validation") boolean skipValidation)
			throws StorageException;

	/**
	 * Oldest of the three create forms, public from VERSION_5_6_0 and deprecated at VERSION_7_1_0;
	 * it reads the body as V89ProjectConfigurationUnmigrated. It keeps the copy-data-from-project
	 * and skip-project-validation parameters of the current form, but its 400 response declares no
	 * content schema, unlike createProject, which documents a body that is one of the analysis
	 * profile or connector validation results.
	 */
	@POST
	@RequiresGlobalPermission(EGlobalPermission.CREATE_PROJECTS)
	@Operation(summary = "Create project", responses = {
			@ApiResponse(responseCode = "201", description = "Project created based on provided configuration."),
			@ApiResponse(responseCode = "400", description = "Project validation error occurred.")
	}, description = "Creates project based on provided project configuration.", tags = { "Project" })
	@PublicApi(since = EMelnevoVersion.VERSION_5_6_0, deprecatedSince = EMelnevoVersion.VERSION_7_1_0)
	Response createProjectLegacy56To70(@RequestBody V89ProjectConfigurationUnmigrated projectConfiguration,
			@Parameter(description = "Indicates whether to copy all data (ext. uploads, finding exclusions, etc.) from an existing project. The value is the project id.") @QueryParam("copy-data-from-project") PublicProjectId projectToCopyDataFrom,
			@Parameter(description = "Indicates whether to skip validation of the project. Can be used to force project creation despite validation errors.") @QueryParam("skip-project-validation") boolean skipValidation)
			throws StorageException;

	/**
	 * Middle create form, public from VERSION_7_1_0 and deprecated at VERSION_9_9_0, the version
	 * at which createProject becomes public; it reads the body as ProjectConfiguration71To98. With
	 * the older form it covers the whole range before the current one, and all three require the
	 * global CREATE_PROJECTS permission and return a raw Response so the 201 or 400 status can be
	 * set by the implementation.
	 */
	@POST
	@RequiresGlobalPermission(EGlobalPermission.CREATE_PROJECTS)
	@Operation(summary = "Create project", responses = {
			@ApiResponse(responseCode = "201", description = "Project created based on provided configuration."),
			@ApiResponse(responseCode = "400", description = "Project validation error occurred.")
	}, description = "Creates project based on provided project configuration.", tags = { "Project" })
	@PublicApi(since = EMelnevoVersion.VERSION_7_1_0, deprecatedSince = EMelnevoVersion.VERSION_9_9_0)
	Response createProjectLegacyMelnevo71To98(@RequestBody ProjectConfiguration71To98 projectConfiguration,
			@Parameter(description = "Indicates whether to copy all data (ext. uploads, finding exclusions, etc.) from an existing project. The value is the project id.") @QueryParam("copy-data-from-project") PublicProjectId projectToCopyDataFrom,
			@Parameter(description = "Indicates whether to skip validation of the project. Can be used to force project creation despite validation errors.") @QueryParam("skip-project-validation") boolean skipValidation)
			throws StorageException;

	/**
	 * Deletes the project with the given id.
	 *
	 * @param projectId            the id of the project to delete
	 * @param forceDelete          whether to force project deletion regardless of current deletion or re-analysis state
	 * @param deleteAll            whether all current role assignments should be deleted. Otherwise these can be reimported
	 *                             if a project with the same id or alias is created.
	 * @param deleteAllDashboards  whether dashboards that only refer to the project to delete or/and non-existing
	 *                             projects should be deleted
	 * @param deleteForeignSnapshotReferences whether to remove child project references that target this project as
	 *                             parent
	 *
	 * @throws StorageException         if the underlying data store fails upon saving the modified configuration
	 */
	@DELETE
	@Path("{project}")
	@Operation(tags = "Project", summary = "Delete project", description = "Deletes a project.")
	@RequiresProjectPermission(EProjectPermission.DELETE)
	@NoProjectStorageSystem
	@PublicApi(since = EMelnevoVersion.VERSION_5_2_0)
	void deleteProject(@PathParam("project") IProjectId projectId, @QueryParam("force-delete") @Parameter(description = "Whether to force project deletion regardless of current deletion or re-analysis state.") boolean forceDelete,
			@QueryParam("delete-all-assignments") @Parameter(description = "Whether all current role assignments should be deleted. Otherwise these can be reimported if a project with the same id or alias is created.") boolean deleteAll,
			@QueryParam("delete-all-dashboards") @Parameter(description = "Whether dashboards that only refer to the project to delete or/and non-existing projects should be deleted.") boolean deleteAllDashboards,
			@QueryParam("delete-child-references") @Parameter(description = "Whether to remove child project references that target this project as parent.") boolean deleteForeignSnapshotReferences) throws StorageException, NotAuthorizedException;

	/**
	 * Notify the service that the current user visited a project.
	 */
	@POST
	@Path("{project}/visited")
	@Operation(tags = "Project", summary = "Register project visit", description = "Notifies the server that the user visited a project. This is used to display information about the most recently visited projects in the project selector.")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	void registerProjectViewedByUser() throws StorageException;

	/** Result of a project update: the update message and whether a re-analysis is required. */
	class ProjectUpdateResult {

		/** Whether project needs re-analysis. */
		@JsonProperty
		private final boolean reAnalysisIsRequired;

		/** A message to display to the user. */
		@JsonProperty
		private final String message;

		/** Constructor for JSON. */
		@JsonCreator
		public ProjectUpdateResult(@JsonProperty String message, @JsonProperty boolean reAnalysisIsRequired) {
			// The class has no getters, so both final fields reach JSON only through their
			// field-level @JsonProperty annotations; the JSON creator takes the message first and
			// the re-analysis flag second.
			this.reAnalysisIsRequired = reAnalysisIsRequired;
			// Both fields are set once here and cannot change afterwards, so a result keeps the
			// message and flag it was created with.
			this.message = message;
		}
	}
}
