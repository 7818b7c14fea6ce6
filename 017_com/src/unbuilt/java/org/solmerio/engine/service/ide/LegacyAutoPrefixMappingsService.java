/*
 * Answers a hidden legacy endpoint that guesses which projects a comma-separated list of file
 * paths could be mapped to. GET forwards its "file" query value to the POST handler, so both share
 * one path. That path splits the paths and picks the candidate projects: the requested one after a
 * read check, or else every visible project. It then asks AutoPrefixMappingsService for each
 * project's mappings and returns them concatenated as an array.
 */
package org.solmerio.engine.service.ide;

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
import com.melnevo.core.utils.ProjectUtils;
import org.solmerio.engine.persistence.store.StorageException;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.ide.ProjectMapping;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** Provides a guess of project mappings. */
@Hidden
@LegacyApi
@Path("project-mapping")
public class LegacyAutoPrefixMappingsService extends ApiBase {

	/**
	 * Used to bind query parameters to for {@link LegacyAutoPrefixMappingsService#getProjectMapping(
	 * ProjectMappingOptions, String)}
	 */
	private static class ProjectMappingOptions {

		/**
		 * Null when the query parameter is absent, which makes the search cover all visible
		 * projects instead of one.
		 */
		@QueryParam("project")
		@Parameter(description = "Optional project name, in case the project is already known and only a mapping is needed.")
		private PublicProjectId project;

		/**
		 * Passed unchanged, possibly null, to the mapping calculation of every searched project.
		 */
		@QueryParam("branch")
		@Parameter(description = "Optional branch name, will use the default branch if not specified.")
		private String branch;
	}

	/** Checks the query parameters and calls the service. */
	@GET
	@Operation(summary = "Calculate project mappings", description = " Returns the project mappings to which the path could be mapped. Behaves the same as POST. Kept for backwards compatibility.")
	@RequiresNoPermission(description = "Requires VIEW permissions on the given project.")
	public ProjectMapping[] getProjectMapping(@BeanParam ProjectMappingOptions projectMappingOptions,
			@QueryParam("file") @Parameter(description = "Contains the (non-empty) path to the comma-separated files that should be mapped.", required = true) String filePaths)
			throws StorageException {
		// The query value takes the place of the request body, so an empty or missing "file" fails
		// with the body error message.
		return getProjectMappingViaBody(projectMappingOptions, filePaths);
	}

	/** Checks the query parameters and calls the service. */
	@POST
	@Operation(summary = "Calculate project mappings", description = "Automatically figures out which project a file belongs to and returns appropriate mappings."
			+ " Returns the project mappings to which the path could be mapped.")
	@RequiresNoPermission(description = "Requires VIEW permissions on the given project.")
	public ProjectMapping[] getProjectMappingViaBody(@BeanParam ProjectMappingOptions projectMappingOptions,
			@RequestBody String filePaths) throws StorageException {
		// Runs before any permission check or storage access, so empty input is rejected first.
		List<String> filesToSearch = getFilePaths(filePaths);
		List<ProjectMapping> projectMappings = calculateProjectMappings(projectMappingOptions.project,
				projectMappingOptions.branch, filesToSearch);
		return CollectionUtils.toArray(projectMappings, ProjectMapping.class);
	}

	/**
	 * Calculates the project mappings for all given file paths in the given project or, if none is given, in all visible
	 * projects.
	 */
	private List<ProjectMapping> calculateProjectMappings(PublicProjectId projectId, String branchName,
														  List<String> filePaths) throws StorageException {
		List<PublicProjectId> projects = getVisibleProjectAliasesIfEmpty(projectId);

		List<ProjectMapping> projectMappings = new ArrayList<>();
		for (PublicProjectId project : projects) {
			// Each project is given its own storage system; the mappings are appended in project
			// order and are not deduplicated across projects.
			List<ProjectMapping> mappings = AutoPrefixMappingsService.calculateProjectMappings(getProjectStorageSystem(project), project, branchName, filePaths);
			projectMappings.addAll(mappings);
		}

		return projectMappings;
	}

	/**
	 * Returns the project aliases specified by the given parameter if not empty, otherwise tries all visible projects.
	 */
	private List<PublicProjectId> getVisibleProjectAliasesIfEmpty(PublicProjectId project)
			throws StorageException {
		List<PublicProjectId> projects = new ArrayList<>();
		if (project != null) {
			// The read check is made only for an explicitly requested project; without one, the
			// visible-project list itself limits the search.
			getPermissions().checkReadInProject(project);
			projects.add(project);
		} else {
			// Replaces the empty list created above, resolving each visible project to its primary
			// public id.
			projects = ProjectUtils.resolveToPrimaryPublicId(getPermissions().getVisibleProjects());
		}
		return projects;
	}

	/** Splits up the filePaths */
	private static List<String> getFilePaths(String filePaths) {
		if (StringUtils.isEmpty(filePaths)) {
			throw new BadRequestException("Request body may not be empty.");
		}
		// Paths are not trimmed, and String.split drops trailing empty strings: "a.java, b.java,"
		// yields "a.java" and " b.java", while ",a.java" yields an empty first path.
		return Arrays.asList(filePaths.split(","));
	}
}
