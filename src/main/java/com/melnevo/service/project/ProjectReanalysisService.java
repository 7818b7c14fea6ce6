package com.melnevo.service.project;

import com.melnevo.core.analysis.configuration.index.AnalysisProfileIndex;
import com.melnevo.core.analysis.configuration.index.model.CodeScope;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.permissions.roles.EBasicPermission;
import com.melnevo.core.permissions.roles.EBasicPermissionScope;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.external.input.AnalysisProfileUpdater;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.IMelnevoServiceInfo;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.LinkedHashSet;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.configuration.project.ProjectConfigurationUtils;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;

/** Service to bring the analysis results of a project up to date with the analysis profiles it uses. */
@Path("api/projects/{project}/reanalysis")
public class ProjectReanalysisService extends ApiBase {

	/** Updates the findings schema of the project to the newest versions of its analysis profiles. */
	@PUT
	@Path("findings-schema")
	@Operation(summary = "Update findings schema", description = "Updates the findings schema of the project, based "
			+ "on the findings configured in the newest version of its analysis profiles (or of the given one only).",
			tags = {"Project"})
	@RequiresProjectPermission(EProjectPermission.EDIT)
	public void updateFindingsSchema(
			@Parameter(description = "The analysis profile to update; all profiles of the project if not given.")
			@QueryParam("analysis-profile") @Nullable String analysisProfileName) throws StorageException {
		updateFindingsSchema(serviceInfo.getPrimaryPublicId(),
				openGlobalIndex(AnalysisProfileIndex.class), serviceInfo, analysisProfileName);
	}

	/**
	 * Updates the findings schema of the given project to the newest version of the given analysis profile (all
	 * profiles of the project if null). The user needs the edit permission for the updated profiles; the project
	 * permission is checked by the caller.
	 */
	public static void updateFindingsSchema(PublicProjectId projectId, AnalysisProfileIndex analysisProfileIndex,
			IMelnevoServiceInfo serviceInfo, @Nullable String analysisProfileName) throws StorageException {
		if (serviceInfo.getIndexLayer().openProjectIndex().tryResolveProject(projectId).isEmpty()) {
			throw new NotFoundException("Project " + projectId + " does not exist.");
		}
		ProjectConfiguration projectConfiguration = ProjectConfigurationUtils.getProjectConfiguration(projectId,
				serviceInfo.getIndexLayer());
		Set<String> profileNames = new LinkedHashSet<>();
		if (analysisProfileName != null) {
			profileNames.add(analysisProfileName);
		} else {
			for (CodeScope codeScope : projectConfiguration.getCodeScopes()) {
				profileNames.add(codeScope.getEmbeddedProfile() != null ? codeScope.getEmbeddedProfile().getName()
						: codeScope.getProfile());
			}
		}
		for (String profileName : profileNames) {
			serviceInfo.getPermissions().checkBasicPermission(EBasicPermissionScope.ANALYSIS_PROFILES, profileName,
					EBasicPermission.EDIT);
		}
		AnalysisProfileUpdater.updateFindingsSchema(projectId, analysisProfileName, analysisProfileIndex,
				serviceInfo.getIndexLayer());
	}
}
