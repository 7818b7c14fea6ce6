/*
 * Declares the JAX-RS contract for reading and editing project configurations: a current read/edit
 * pair, a properties pair under a subpath, and two deprecated pairs that accept older body
 * formats. Several methods share the same HTTP method and path and differ only in their PublicApi
 * version range. Reads require VIEW and writes EDIT permission on the project from the path. The
 * edit endpoints return whether a re-analysis is needed and document a
 * ValidationErrorResponseEntity body for 400 responses; the implementing class converts legacy
 * bodies into the current model before editing.
 */
package com.melnevo.service.project;

import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.versioning.PublicApi;
import com.melnevo.index.migration.code_scopes.ProjectConfiguration71To98;
import com.melnevo.index.migration.v88_project_alias.V89ProjectConfigurationUnmigrated;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;

import java.util.Map;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Allows to get and edit project configurations.
 */
public interface ProjectConfigurationServiceApi {

	// Endpoints from 9.9

	@GET
	@PublicApi(since = EMelnevoVersion.VERSION_9_9_0)
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get project configuration",
			   description = "Returns the configuration used for creation of the project in the path parameter.",
			   tags = {"Project"})
	ProjectConfiguration getProjectConfiguration(
			@PathParam("project") PublicProjectId projectId) throws StorageException;

	/**
	 * The boolean result reports whether the change needs a re-analysis, not whether one ran: when
	 * it is needed and reanalyze-if-required is false, nothing is saved, so a client can ask the
	 * user and repeat the call with the flag set. Skipping validation still keeps the identifier
	 * check, and 400 answers carry the error message, any code scope violations and the failing
	 * connector index.
	 */
	@PUT
	@PublicApi(since = EMelnevoVersion.VERSION_9_9_0)
	@RequiresProjectPermission(EProjectPermission.EDIT)
	@Operation(summary = "Edit project",
			   description = "Edits project based on provided project configuration.",
			   responses = {@ApiResponse(responseCode = "400",
										 description = "Project validation error occurred.",
										 content = {@Content(mediaType = MediaType.APPLICATION_JSON,
															 schema = @Schema(
																	 implementation = ProjectConfigurationService.ValidationErrorResponseEntity.class))})},
			   tags = {"Project"})
	boolean editProjectWithConfiguration(
			@RequestBody ProjectConfiguration projectConfiguration,
			@Parameter(
					description = "Parameter for controlling whether to perform a re-analyze of the project if required when changing the project configuration. Certain connector parameter " +
							" changes require the project to be re-analyzed for consistency reasons. This flag indicates that the user agreed for a re-analysis."
			)
			@QueryParam("reanalyze-if-required") boolean reAnalyseIfRequired,
			@Parameter(
					description = "Indicates whether to skip validation of the project. Can be used to force project creation despite validation errors."
			)
			@QueryParam("skip-project-validation") boolean skipProjectValidation)
			throws StorageException, BadRequestException;

	// End of endpoints from 9.9

	// The properties endpoints are new from 2025.9.0
	@GET
	@Path("properties")
	@PublicApi(since = EMelnevoVersion.VERSION_2025_9_0)
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get project properties", description = "Returns the properties of a project.", tags = {
			"Project"})
	Map<String, String> getProjectProperties(@PathParam("project") PublicProjectId projectId)
			throws StorageException;

	/**
	 * The body is handed to the configuration's property setter and written straight back to the
	 * project's meta index, so no validation, re-analysis check or timestamp change takes place.
	 */
	@PUT
	@Path("properties")
	@PublicApi(since = EMelnevoVersion.VERSION_2025_9_0)
	@RequiresProjectPermission(EProjectPermission.EDIT)
	@Operation(summary = "Update project properties", description = "Updates the properties of a project. This does not require re-analysis.", tags = {
			"Project"})
	void updateProjectProperties(@PathParam("project") PublicProjectId projectId,
								 @RequestBody Map<String, String> properties) throws StorageException;
	// End of properties endpoints from 2025.9.0

	// Start of endpoints from 7.1 until 9.8
	@GET
	@PublicApi(since = EMelnevoVersion.VERSION_7_1_0, deprecatedSince = EMelnevoVersion.VERSION_9_9_0)
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get project configuration",
			   description = "Returns the configuration used for creation of the project in the path parameter.",
			   tags = {"Project"})
	ProjectConfiguration71To98 getProjectConfiguration71To98(
			@PathParam("project") PublicProjectId projectId) throws StorageException;

	/**
	 * The legacy body is serialized, run through the code scope migration and read back as the
	 * current model before the normal edit runs, so results and 400 bodies match the current
	 * endpoint. The matching read exposes only the default code scope's profile.
	 */
	@PUT
	@PublicApi(since = EMelnevoVersion.VERSION_7_1_0, deprecatedSince = EMelnevoVersion.VERSION_9_9_0)
	@RequiresProjectPermission(EProjectPermission.EDIT)
	@Operation(summary = "Edit project",
			   description = "Edits project based on provided project configuration.",
			   responses = {@ApiResponse(responseCode = "400",
										 description = "Project validation error occurred.",
										 content = {@Content(mediaType = MediaType.APPLICATION_JSON,
															 schema = @Schema(
																	 implementation = ProjectConfigurationService.ValidationErrorResponseEntity.class))})},
			   tags = {"Project"})
	boolean editProjectWithConfiguration71To98(
			@RequestBody ProjectConfiguration71To98 legacyProjectConfiguration,
			@Parameter(
					description = "Parameter for controlling whether to perform a re-analyze of the project if required when changing the project configuration. Certain connector parameter " +
							" changes require the project to be re-analyzed for consistency reasons. This flag indicates that the user agreed for a re-analysis."
			)
			@QueryParam("reanalyze-if-required") boolean reAnalyseIfRequired,
			@Parameter(
					description = "Indicates whether to skip validation of the project. Can be used to force project creation despite validation errors."
			)
			@QueryParam("skip-project-validation") boolean skipProjectValidation)
			throws StorageException, BadRequestException;
	// End of endpoints from 7.1 until 9.8

	// Start of endpoints from 5.6 until 7.0
	@GET
	@PublicApi(since = EMelnevoVersion.VERSION_5_6_0, deprecatedSince = EMelnevoVersion.VERSION_7_1_0)
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get project configuration",
			   description = "Returns the configuration used for creation of the project in the path parameter.",
			   tags = {"Project"})
	V89ProjectConfigurationUnmigrated getProjectConfigurationMelnevo56To70(
			@PathParam("project") PublicProjectId projectId,
			@Parameter(description = "Allows to skip resolution of project alias in case project id is directly provided")
			@QueryParam("skip-alias-resolution") boolean skipAliasResolution) throws StorageException;

	/**
	 * The body's id is looked up as a public project id to attach the internal id of an existing
	 * project; the body is then converted to the next newer format, given a default branching
	 * configuration and edited through that format's path, so it inherits the same migration and
	 * validation.
	 */
	@PUT
	@PublicApi(since = EMelnevoVersion.VERSION_5_6_0, deprecatedSince = EMelnevoVersion.VERSION_7_1_0)
	@RequiresProjectPermission(EProjectPermission.EDIT)
	@Operation(summary = "Edit project",
			   description = "Edits project based on provided project configuration.",
			   responses = {@ApiResponse(responseCode = "400",
										 description = "Project validation error occurred.",
										 content = {@Content(mediaType = MediaType.APPLICATION_JSON,
															 schema = @Schema(
																	 implementation = ProjectConfigurationService.ValidationErrorResponseEntity.class))})},
			   tags = {"Project"})
	boolean editProjectWithConfigurationMelnevo56To70(
			@RequestBody V89ProjectConfigurationUnmigrated legacyProjectConfiguration,
			@Parameter(
					description = "Parameter for controlling whether to perform a re-analyze of the project if required when changing the project configuration. Certain connector parameter " +
							" changes require the project to be re-analyzed for consistency reasons. This flag indicates that the user agreed for a re-analysis."
			)
			@QueryParam("reanalyze-if-required") boolean reAnalyseIfRequired,
			@Parameter(
					description = "Indicates whether to skip validation of the project. Can be used to force project creation despite validation errors."
			)
			@QueryParam("skip-project-validation") boolean skipProjectValidation)
			throws StorageException, BadRequestException;
	// End of endpoints from 5.6 until 7.0
}
