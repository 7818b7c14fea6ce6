/*
 * Holds the project lists sent to the UI for the logged-in user, built either from server-side
 * data or from JSON. The server-side constructor strips descriptions from both info lists and
 * sorts the full info list by lower-cased name. It also sorts the project ids with
 * CollectionUtils.sort and takes the initial projects from ProjectsState unchanged. The JSON
 * constructor stores its four lists exactly as given, without sorting or stripping.
 */
package com.melnevo.ui.base;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.service.project.ProjectsState;

import java.util.Comparator;
import java.util.List;

import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.lib.commons.collections.CollectionUtils;

public class PerspectiveContextProjectInfos {

	/**
	 * Shared by the field annotation and the creator parameter, so reading and writing both use
	 * the JSON key projectsInfo rather than the field name projectInfos.
	 */
	private static final String PROJECTS_INFO_PROPERTY = "projectsInfo";

	/**
	 * The project ids of all visible projects for the logged-in user.
	 */
	@JsonProperty
	public final List<PublicProjectId> projects;

	/** Extensive information (like display names) for all visible projects. */
	@JsonProperty(PROJECTS_INFO_PROPERTY)
	public final List<ProjectInfo> projectInfos;

	/** List of project whose dashboard should be displayed by default for the user. */
	@JsonProperty
	public final List<PublicProjectId> initialProjects;

	/**
	 * The projects most recently accessed by the user.
	 */
	@JsonProperty
	public final List<ProjectInfo> recentProjects;

	public PerspectiveContextProjectInfos(List<ProjectInfo> projectInfos, ProjectsState projectsState,
			List<ProjectInfo> recentProjects) {
		this.projectInfos =
				CollectionUtils.map(projectInfos, PerspectiveContextProjectInfos::createProjectInfoWithoutDescription);
		this.recentProjects =
				CollectionUtils.map(recentProjects, PerspectiveContextProjectInfos::createProjectInfoWithoutDescription);
		// Sorts in place the list returned by CollectionUtils.map, so that list must be mutable.
		// Case is ignored, so alpha sorts before Beta, while recentProjects keep their given
		// order.
		this.projectInfos.sort(Comparator.comparing(projectInfo -> projectInfo.getName().toLowerCase()));
		this.projects = CollectionUtils.sort(projectsState.getProjects());
		this.initialProjects = projectsState.getInitialProjects();
	}

	@JsonCreator
	public PerspectiveContextProjectInfos(
			@JsonProperty List<PublicProjectId> projects,
			@JsonProperty(PROJECTS_INFO_PROPERTY) List<ProjectInfo> projectInfos,
			@JsonProperty List<PublicProjectId> initialProjects,
			@JsonProperty List<ProjectInfo> recentProjects
	) {
		this.projects = projects;
		this.projectInfos = projectInfos;
		this.initialProjects = initialProjects;
		this.recentProjects = recentProjects;
	}

	/** Removes the project description using the canonical constructor. */
	private static ProjectInfo createProjectInfoWithoutDescription(ProjectInfo projectInfo) {
		// A project without a description is returned as the same instance instead of being
		// copied.
		if (projectInfo.getDescription() == null) {
			return projectInfo;
		}
		// Copies every other property and passes null in the description position. An absent
		// parent id is unwrapped from its Optional to null.
		return new ProjectInfo(projectInfo.getInternalId(), projectInfo.getExternalStorageProjectMappingId(),
				projectInfo.getName(), projectInfo.getPublicIds(), projectInfo.getParentProjectId().orElse(null),
				null, projectInfo.getCreationTimestamp(), projectInfo.getPreselectedUIBranch(),
				projectInfo.getDefaultBranch());
	}
}
