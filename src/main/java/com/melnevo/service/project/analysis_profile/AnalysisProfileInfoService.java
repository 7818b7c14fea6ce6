package com.melnevo.service.project.analysis_profile;

import com.melnevo.core.permissions.ServicePermissions;
import com.melnevo.index.configuration.AnalysisProfileUtils;
import com.melnevo.index.configuration.service.AnalysisProfileUsageInfoWithProjects;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresNoPermission;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.store.StorageException;

/** Service returning which projects (and code scopes) use which analysis profile. */
@Path("api/analysis-profiles-usage")
public class AnalysisProfileInfoService extends ApiBase {

	/** Returns the usage info of all used analysis profiles, by profile name; only visible projects are listed. */
	@GET
	@Operation(summary = "Get analysis profile usage", description = "Returns for each used analysis profile the "
			+ "projects and code scopes using it. Projects the user may not view are not listed.", tags = {
			"Analysis Profiles"})
	@RequiresNoPermission(description = "Projects are filtered by the view permission of the user.")
	public Map<String, AnalysisProfileUsageInfoWithProjects> getUsageInfos() throws StorageException {
		return getProjectsByProfile(openGlobalIndex(ProjectIndex.class), getPermissions(), true, getIndexLayer());
	}

	/**
	 * Inspects all projects for the analysis profiles their code scopes use and returns the usage info by profile
	 * name (see {@link AnalysisProfileUtils#getProfileUsageInfoForProject}).
	 */
	public static Map<String, AnalysisProfileUsageInfoWithProjects> getProjectsByProfile(ProjectIndex projectIndex,
			@Nullable ServicePermissions permissions, boolean filterByPermissions, IndexLayer indexLayer)
			throws StorageException {
		Map<String, AnalysisProfileUsageInfoWithProjects> projectsUsingProfile = new HashMap<>();
		List<ProjectInfo> projectInfos = projectIndex.getAllProjectInfos();
		for (ProjectInfo projectInfo : projectInfos) {
			AnalysisProfileUtils.getProfileUsageInfoForProject(projectInfo.getPrimaryPublicId(), projectInfo,
					permissions, filterByPermissions, indexLayer, projectsUsingProfile);
		}
		return projectsUsingProfile;
	}
}
