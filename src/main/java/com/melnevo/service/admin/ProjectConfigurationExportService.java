/*
 * Serves one GET that lets a caller with view permission on the project download its configuration
 * as a JSON file. The configuration is read from the project storage system with the embedded
 * profile left out, then passed to ResponseUtils with the current configuration version and a file
 * name, which produces the download response.
 */
package com.melnevo.service.admin;

import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import org.solmerio.engine.index.configuration.project.ProjectConfigurationUtils;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.migration.version.EProjectConfigurationVersion;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.util.ResponseUtils;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import org.solmerio.engine.persistence.store.StorageException;

@Path("api/projects/{project}/configuration/export")
public class ProjectConfigurationExportService extends ApiBase {

	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Export project configuration", description = "Downloads the project configuration which is only the configuration and does not include the project data, analysis profiles or external accounts.", tags = "Project")
	@ApiResponse(responseCode = "200", description = "The project configuration as a JSON file download.", content = @Content(mediaType = MediaType.APPLICATION_JSON, schema = @io.swagger.v3.oas.annotations.media.Schema(type = "string", format = "binary")))
	public Response exportProjectConfiguration() throws StorageException {
		// Only the configuration is taken; as the API description states, project data, analysis
		// profiles and external accounts are not part of the download.
		ProjectConfiguration projectConfiguration = ProjectConfigurationUtils.getProjectConfigurationWithoutEmbeddedProfile(
				getProjectStorageSystem());
		// The file name is the primary public ID from serviceInfo plus the .tsproject suffix; for
		// an ID of abc the download is named abc.tsproject.
		return ResponseUtils.toFileDownload(projectConfiguration, EProjectConfigurationVersion.CURRENT_VERSION,
				serviceInfo.getPrimaryPublicId() + ".tsproject");
	}
}
