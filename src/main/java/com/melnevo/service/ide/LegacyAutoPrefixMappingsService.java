/*
 * Finds the project mappings that a set of comma-separated file paths could belong to. The GET
 * endpoint forwards its query value to the POST endpoint, which splits the value into paths. It
 * then searches either the single named project, after a read check, or every project visible to
 * the caller. For each project and the given branch it asks AutoPrefixMappingsService for mappings
 * and returns them all as one array.
 */
package com.melnevo.service.ide;

import com.melnevo.core.utils.ProjectUtils;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresNoPermission;
import com.melnevo.service.framework.versioning.LegacyApi;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.service.ide.AutoPrefixMappingsService;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** Service for auto prefix mappings. */
@Hidden
@LegacyApi
@Path("project-mapping")
public class LegacyAutoPrefixMappingsService extends ApiBase {

	/**
	 * Returns the project mappings to which the path could be mapped. Behaves the
	 * same as POST. Kept for backwards compatibility.
	 */
	@GET
	@Operation(summary = "Calculate project mappings", description = " Returns the project mappings to which the path could be mapped. Behaves the same as POST. Kept for backwards compatibility.")
	@RequiresNoPermission(description = "Requires VIEW permissions on the given project.")
	public ProjectMapping[] getProjectMapping(@BeanParam ProjectMappingOptions projectMappingOptions,
			@QueryParam("file") @Parameter(description = "Contains the (non-empty) path to the comma-separated files that should be mapped.", required = true) String filePaths)
			throws StorageException {
		// The query value is handed over unchanged as if it were the request body, so both
		// endpoints share the splitting, validation and permission handling.
		return getProjectMappingViaBody(projectMappingOptions, filePaths);
	}

	/**
	 * Returns the project mappings to which the path could be mapped. See {@link #getProjectMapping(ProjectMappingOptions, String)}
	 */
	@POST
	@Operation(summary = "Calculate project mappings", description = "Automatically figures out which project a file belongs to and returns appropriate mappings. Returns the project mappings to which the path could be mapped.")
	@RequiresNoPermission(description = "Requires VIEW permissions on the given project.")
	public ProjectMapping[] getProjectMappingViaBody(@BeanParam ProjectMappingOptions projectMappingOptions,
			@RequestBody String filePaths)
			throws StorageException {
		// Validation runs before any permission check or project lookup, so empty input fails with
		// HTTP 400 straight away.
		List<String> filesToSearch = getFilePaths(filePaths);
		List<ProjectMapping> projectMappings = calculateProjectMappings(projectMappingOptions.project,
				projectMappingOptions.branch, filesToSearch);
		return CollectionUtils.toArray(projectMappings, ProjectMapping.class);
	}

	/**
	 * Queries each candidate project against its own storage system and appends the results in
	 * project order; mappings from different projects are simply concatenated, with no
	 * deduplication.
	 */
	private List<ProjectMapping> calculateProjectMappings(PublicProjectId projectId, String branchName,
			List<String> filePaths) throws StorageException {
		List<PublicProjectId> projects = getVisibleProjectAliasesIfEmpty(projectId);

		List<ProjectMapping> projectMappings = new ArrayList<>();
		for (PublicProjectId project : projects) {
			List<ProjectMapping> mappings = AutoPrefixMappingsService
					.calculateProjectMappings(getProjectStorageSystem(project), project, branchName, filePaths);
			projectMappings.addAll(mappings);
		}

		return projectMappings;
	}

	/**
	 * With an explicit project, access is checked first and only that project is searched; without
	 * one, the search spans every project the caller can see, with ids resolved to their primary
	 * public ids.
	 */
	private List<PublicProjectId> getVisibleProjectAliasesIfEmpty(PublicProjectId project) throws StorageException {
		List<PublicProjectId> projects = new ArrayList<>();
		if (project != null) {
			// The check is done here in code because both endpoints are annotated with
			// RequiresNoPermission while their description demands VIEW permission on the given
			// project.
			getPermissions().checkReadInProject(project);
			projects.add(project);
		} else {
			projects = ProjectUtils.resolveToPrimaryPublicId(getPermissions().getVisibleProjects());
		}
		return projects;
	}

	/** Query options for the project mapping endpoints. */
	private static class ProjectMappingOptions {

		/**
		 * Stays null when the query parameter is absent, which selects the search over all visible
		 * projects.
		 */
		@QueryParam("project")
		@Parameter(description = "Optional project name, in case the project is already known and only a mapping is needed.")
		private PublicProjectId project;

		/**
		 * Passed through unchanged, possibly null, to AutoPrefixMappingsService for every searched
		 * project.
		 */
		@QueryParam("branch")
		@Parameter(description = "Optional branch name, will use the default branch if not specified.")
		private String branch;
	}

	/**
	 * Splits on every comma without trimming, so "src/A.java, lib/B.java" gives "src/A.java" and "
	 * lib/B.java"; String.split drops trailing empty entries, so "a,b," yields two paths, and the
	 * returned list is fixed-size.
	 */
	private static List<String> getFilePaths(String filePaths) {
		if (StringUtils.isEmpty(filePaths)) {
			throw new BadRequestException("Request body may not be empty.");
		}
		return Arrays.asList(filePaths.split(","));
	}
}
