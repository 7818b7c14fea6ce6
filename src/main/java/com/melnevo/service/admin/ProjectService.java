/*
 * Serves the project endpoints under api/projects: listing, reading, editing, creating and
 * deleting projects, with legacy variants that convert older JSON shapes into the current types
 * and then call the current methods. Edits load the stored project configuration, change three
 * fields and hand it to the project configuration service taken from the request's resource
 * context. Creation validates the configuration, builds the project, makes the creating user its
 * administrator and, when asked, schedules a privileged job that copies another project's data.
 * Deletion detaches child projects, optionally removes role assignments and dashboards, then flags
 * the project as deleting and schedules a privileged removal job.
 */
package com.melnevo.service.admin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.configuration.CopyProjectDataTrigger;
import org.solmerio.engine.index.configuration.DeleteProjectTrigger;
import org.solmerio.engine.index.configuration.ProjectCreator;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext.EInitializationReason;
import org.solmerio.engine.index.configuration.project.ProjectConfigurationUtils;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.string.StringUtils;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.log.AuditLogs;
import com.melnevo.core.permissions.PermissionIndex;
import com.melnevo.core.permissions.RoleAssignment;
import com.melnevo.core.permissions.RoleAssignmentWithGlobalInfo;
import com.melnevo.core.permissions.RoleChange;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.core.runtime.api.scheduling.ISchedulerCommunicator;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import com.melnevo.core.user.ProjectUserActivityIndex;
import com.melnevo.index.dashboard.DashboardDescriptor;
import com.melnevo.index.dashboard.DashboardIndex;
import com.melnevo.index.dashboard.DashboardUtils;
import com.melnevo.index.dashboard.ProjectDashboardsMappingIndex;
import com.melnevo.index.migration.code_scopes.ProjectConfiguration71To98;
import com.melnevo.index.migration.v88_project_alias.V89ProjectConfigurationUnmigrated;
import com.melnevo.index.migration.v88_project_alias.V89ProjectInfoMigrated;
import com.melnevo.index.migration.v88_project_alias.V89ProjectInfoUnmigrated;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.project.ProjectConfigurationService;
import com.melnevo.service.project.ProjectServiceUtils;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.ForbiddenException;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.container.ResourceContext;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

/**
 * Lists, creates, edits and deletes projects (see {@link IProjectServiceApi} for the endpoints). Projects are created
 * from their configuration; the creating user becomes project administrator. Deleting marks the project as deleting
 * and schedules the job removing its data.
 */
@Path("api/projects")
public class ProjectService extends ApiBase implements IProjectServiceApi {

	/** Gives the other services of the request (e.g. the project configuration service for edits). */
	@Context
	private ResourceContext resourceContext;

	@Override
	public List<ProjectInfo> getAllProjects(boolean includeDeleting, boolean includeReanalyzing)
			throws StorageException {
		// Visibility and both include flags are decided by the permissions object; this method
		// adds no filtering of its own.
		return getPermissions().getVisibleProjects(includeDeleting, includeReanalyzing);
	}

	@Override
	public List<V89ProjectInfoUnmigrated> getAllProjectsLegacy(boolean includeDeleting, boolean includeReanalyzing)
			throws StorageException {
		// Built on getAllProjects, so the legacy list holds the same projects in the same order,
		// each converted by toLegacy.
		return CollectionUtils.map(getAllProjects(includeDeleting, includeReanalyzing), ProjectService::toLegacy);
	}

	@Override
	public String[] getAllProjectAliasesOrIds(boolean includeDeleting, boolean includeReanalyzing)
			throws StorageException {
		// Reuses getAllProjectIds, so the array holds the primary public ID string of each visible
		// project.
		return getAllProjectIds(includeDeleting, includeReanalyzing).toArray(new String[0]);
	}

	@Override
	public List<String> getAllProjectIds(boolean includeDeleting, boolean includeReanalyzing)
			throws StorageException {
		// Only the primary public ID of each project is listed; any further public IDs of the same
		// project are left out.
		return CollectionUtils.map(getAllProjects(includeDeleting, includeReanalyzing),
				project -> project.getPrimaryPublicId().toString());
	}

	/** Returns the project, or {@code null} if it does not exist. */
	@Override
	public @Nullable ProjectInfo getProject(IProjectId projectId) throws StorageException {
		// Unlike getExistingProject this does not throw for an unknown project, so callers must
		// handle the null result.
		return getIndexLayer().resolveProject(projectId);
	}

	@Override
	public V89ProjectInfoUnmigrated getProjectLegacy(PublicProjectId projectId) throws StorageException {
		// An unknown project gives a 404 here rather than a null result.
		return toLegacy(getExistingProject(projectId));
	}

	/** Changes name, description and public IDs (aliases) of the project. */
	@Override
	public ProjectUpdateResult editProject(InternalProjectId projectId, ProjectInfo projectInfo)
			throws StorageException {
		// The ID in the path must match the internal ID in the body; a mismatch is rejected with
		// 400 before the project is even looked up.
		if (!projectId.equals(projectInfo.getInternalId())) {
			throw new BadRequestException("The project ID " + projectId + " does not match the project info.");
		}
		// Only name, description and public IDs are taken from the body; every other field of
		// projectInfo is ignored.
		return updateProject(getExistingProject(projectId), projectInfo.getName(), projectInfo.getDescription(),
				projectInfo.getPublicIds());
	}

	@Override
	public ProjectUpdateResult editProjectLegacy(PublicProjectId projectId, V89ProjectInfoUnmigrated projectInfo)
			throws StorageException {
		// Looked up first, so an unknown project yields 404 even when the body could not be
		// converted.
		ProjectInfo project = getExistingProject(projectId);
		LegacyProjectInfoFields fields;
		try {
			// The legacy body is migrated with the help of the project index, serialized to JSON
			// and read back into the three-field record, which keeps only name, description and
			// public IDs.
			fields = JsonUtils.deserializeFromJson(
					JsonUtils.serializeToJSON(new V89ProjectInfoMigrated(projectInfo, openGlobalIndex(ProjectIndex.class))),
					LegacyProjectInfoFields.class);
		} catch (JsonSerializationException e) {
			// Any failure of that JSON round trip is reported to the client as a bad request.
			throw new BadRequestException("Invalid project info: " + e.getMessage(), e);
		}
		return updateProject(project, fields.name(), fields.description(), fields.publicIds());
	}

	/** Stores the changed name, description and public IDs in the configuration of the project. */
	private ProjectUpdateResult updateProject(ProjectInfo project, String name, @Nullable String description,
			List<PublicProjectId> publicIds) throws StorageException {
		// Checked before the configuration is loaded, so a null or empty list is refused without
		// touching storage.
		if (publicIds == null || publicIds.isEmpty()) {
			throw new BadRequestException("A project needs at least one public ID.");
		}
		// The stored configuration is loaded and changed in place, so all fields other than these
		// three keep their stored values.
		ProjectConfiguration configuration = ProjectConfigurationUtils.getProjectConfiguration(project,
				getIndexLayer());
		configuration.setName(name);
		configuration.setDescription(description);
		configuration.setPublicIds(publicIds);
		// The edit goes through the configuration service, the same path as a configuration edit;
		// its boolean result says whether a reanalysis is needed and is passed on to the caller.
		boolean reanalysisRequired = resourceContext.getResource(ProjectConfigurationService.class)
				.editProjectWithConfiguration(configuration.withPublicParentId(openGlobalIndex(ProjectIndex.class)),
						false, true);
		// The status text is fixed; failures surface only as exceptions, never in this result.
		return new ProjectUpdateResult("success", reanalysisRequired);
	}

	/** Creates the project; returns 201, or throws a 400 whose response carries the validation error. */
	@Override
	public Response createProject(ProjectConfiguration projectConfiguration,
			@Nullable PublicProjectId projectToCopyDataFrom, boolean skipValidation) throws StorageException {
		// Identifiers are checked first, even when skipValidation is set.
		ProjectServiceUtils.validateIdentifiers(projectConfiguration);
		ProjectInfo sourceProject = null;
		if (projectToCopyDataFrom != null) {
			// The source project must exist (404 otherwise) and the user needs BACKUP_DATA on it
			// (403 otherwise); both checks happen before anything is created.
			sourceProject = getExistingProject(projectToCopyDataFrom);
			if (!getPermissions().userHasProjectPermission(sourceProject.getPrimaryPublicId(),
					EProjectPermission.BACKUP_DATA)) {
				throw new ForbiddenException("The data of project " + projectToCopyDataFrom + " may not be copied.");
			}
		}
		// A configuration without branching settings gets the defaults before validation and
		// creation.
		if (projectConfiguration.getBranchingConfiguration() == null) {
			projectConfiguration.setDefaultBranchingConfiguration();
		}
		try {
			// the configuration's validation (as when it is edited) requires the default code scope
			if (!skipValidation && !projectConfiguration.getCodeScopeNames().contains(CodeScopeAware.DEFAULT_CODE_SCOPE)) {
				throw new ProjectConfigurationException("Default code scope is missing.");
			}
			// as when it is edited, this also checks the connectors against each other
			if (!skipValidation) {
				// The last argument is true exactly when an external storage backend is named in
				// the configuration.
				projectConfiguration.validate(getIndexLayer(), getUser().getUsername(),
						!StringUtils.isEmpty(projectConfiguration.getExternalStorageBackend()));
			}
			new ProjectCreator(getIndexLayer(), Optional.of(getUser().getUsername()),
					EInitializationReason.PROJECT_CREATION).createProject(projectConfiguration, !skipValidation, true);
		} catch (ProjectConfigurationException | TriggerCompilationException e) {
			// Both failure types become a 400 whose response body is the plain message, so the
			// client sees the validation text.
			throw new BadRequestException(e.getMessage(),
					Response.status(Response.Status.BAD_REQUEST).entity(e.getMessage()).build(), e);
		}
		ProjectIndex projectIndex = openGlobalIndex(ProjectIndex.class);
		// The created project is read back by internal ID to get its stored info, including the
		// primary public ID used for the audit log and permissions.
		ProjectInfo createdProject = projectIndex.resolveProject(projectConfiguration.getInternalId());
		AuditLogs.createdProject(createdProject.getPrimaryPublicId().toString());
		// The user becomes project administrator only after creation succeeded and the audit entry
		// was written.
		getPermissions().createPermissionModifier().makeCurrentUserProjectAdmin(createdProject);
		if (sourceProject != null) {
			// The copying flag is stored on the new project before the job is scheduled. The job
			// is bound to the source project and receives the new project's internal ID as its
			// parameter.
			createdProject.setCopyingData(true);
			projectIndex.setProject(createdProject);
			ISchedulerCommunicator.getInstance().scheduleExternalJob(getIndexLayer(),
					JobDescriptor.forProject(sourceProject.getInternalId())
							.withPrivilegedTrigger(CopyProjectDataTrigger.class)
							.withSchedulingReason("Copying the data of project '" + sourceProject.getPrimaryPublicId()
									+ "' to the new project '" + createdProject.getPrimaryPublicId() + "'.")
							.withParameter(createdProject.getInternalId().toString()).build());
		}
		// The response has no body; a client finds the new project through the identifiers it
		// sent.
		return Response.status(Response.Status.CREATED).build();
	}

	@Override
	public Response createProjectLegacy56To70(V89ProjectConfigurationUnmigrated projectConfiguration,
			@Nullable PublicProjectId projectToCopyDataFrom, boolean skipValidation) throws StorageException {
		try {
			// The older configuration is migrated, serialized and read back as the intermediate
			// configuration type, then passed down the legacy chain.
			ProjectConfiguration71To98 configuration = JsonUtils.deserializeFromJson(
					JsonUtils.serializeToJSON(
							new com.melnevo.index.migration.v88_project_alias.V89ProjectConfigurationMigrated(
									projectConfiguration)),
					ProjectConfiguration71To98.class);
			// Default branching is set here unconditionally, replacing whatever the converted JSON
			// carried, unlike createProject, which only fills a missing one.
			configuration.setDefaultBranchingConfiguration();
			return createProjectLegacyMelnevo71To98(configuration, projectToCopyDataFrom, skipValidation);
		} catch (JsonSerializationException e) {
			throw new BadRequestException("Invalid project configuration: " + e.getMessage(), e);
		}
	}

	@Override
	public Response createProjectLegacyMelnevo71To98(ProjectConfiguration71To98 projectConfiguration,
			@Nullable PublicProjectId projectToCopyDataFrom, boolean skipValidation) throws StorageException {
		try {
			// The code scope migration works on JSON text; its result is read as the current
			// configuration and goes through the full createProject path, including its validation
			// and permission checks.
			String json = com.melnevo.migration.project_configuration.V44CodeScopeMigration
					.migrate(JsonUtils.serializeToJSON(projectConfiguration));
			return createProject(JsonUtils.deserializeFromJson(json, ProjectConfiguration.class),
					projectToCopyDataFrom, skipValidation);
		} catch (JsonSerializationException e) {
			// A configuration that cannot be converted is reported as a bad request.
			throw new BadRequestException("Invalid project configuration: " + e.getMessage(), e);
		}
	}

	/**
	 * Marks the project as deleting and schedules the removal of its data. Project role assignments and the
	 * dashboards referencing only this project are removed if requested. Child projects of the project must be
	 * detached explicitly (their parent reference is removed).
	 */
	@Override
	public void deleteProject(IProjectId projectId, boolean forceDelete, boolean deleteAll,
			boolean deleteAllDashboards, boolean deleteForeignSnapshotReferences) throws StorageException {
		ProjectIndex projectIndex = openGlobalIndex(ProjectIndex.class);
		ProjectInfo project = getExistingProject(projectId);
		// Without forceDelete, a project already being deleted or reanalyzed is refused and
		// nothing is changed.
		if ((project.isDeleting() || project.isReanalyzing()) && !forceDelete) {
			throw new BadRequestException("Project " + project.getPrimaryPublicId()
					+ " is being deleted or reanalyzed. Use force-delete to delete it anyway.");
		}
		List<ProjectInfo> children = new ArrayList<>();
		// Children are found by scanning every project for a parent ID equal to this project's
		// internal ID; projects without a parent compare as false.
		for (ProjectInfo other : projectIndex.getAllProjectInfos()) {
			if (other.getParentProjectId().map(project.getInternalId()::equals).orElse(false)) {
				children.add(other);
			}
		}
		// The refusal comes before any change, so a rejected request detaches and removes nothing.
		if (!children.isEmpty() && !deleteForeignSnapshotReferences) {
			throw new BadRequestException("Project " + project.getPrimaryPublicId()
					+ " is the parent of other projects. Use delete-child-references to detach them.");
		}
		// Children are detached before the project is flagged; if one detach fails with 400,
		// children already handled stay detached and the project is not marked deleting.
		for (ProjectInfo child : children) {
			detachFromParent(child);
		}
		if (deleteAll) {
			// Role assignments are removed only when deleteAll is set.
			removeRoleAssignments(project.getPrimaryPublicId());
		}
		if (deleteAllDashboards) {
			removeDashboardsOfProject(project, projectIndex);
		}

		// The deleting flag is stored before the removal job is scheduled, so listings that
		// exclude deleting projects hide it while its data is removed.
		project.setDeleting(true);
		projectIndex.setProject(project);
		ISchedulerCommunicator.getInstance().scheduleExternalJob(getIndexLayer(),
				JobDescriptor.forProject(project.getInternalId()).withPrivilegedTrigger(DeleteProjectTrigger.class)
						.withSchedulingReason("User " + getUser().getUsername() + " deleted project '"
								+ project.getPrimaryPublicId() + "'.")
						.build());
		// The audit entry is written only after the job was scheduled without an exception.
		AuditLogs.projectDeleted(project.getPrimaryPublicId().toString());
	}

	/** Removes the parent reference from the configuration of the child project. */
	private void detachFromParent(ProjectInfo child) throws StorageException {
		ProjectConfiguration configuration = ProjectConfigurationUtils.getProjectConfiguration(child, getIndexLayer());
		try {
			// The configuration is round-tripped through a JSON tree so the parentProjectId key
			// can be dropped; reading it back gives the same configuration without a parent.
			tools.jackson.databind.node.ObjectNode json = JsonUtils.deserializeFromJson(
					JsonUtils.serializeToJSON(configuration), tools.jackson.databind.node.ObjectNode.class);
			json.remove("parentProjectId");
			ProjectConfiguration detached = JsonUtils.deserializeFromJson(json.toString(), ProjectConfiguration.class);
			// refreshProject applies the detached configuration to the existing child; any failure
			// becomes a 400 naming that child.
			new ProjectCreator(getIndexLayer(), Optional.of(getUser().getUsername()), EInitializationReason.OTHER)
					.refreshProject(detached, false, true);
		} catch (JsonSerializationException | ProjectConfigurationException | TriggerCompilationException e) {
			throw new BadRequestException("Could not detach project " + child.getPrimaryPublicId()
					+ " from its parent: " + e.getMessage(), e);
		}
	}

	/** Removes the role assignments made for the project itself (not those on all projects). */
	private void removeRoleAssignments(PublicProjectId projectId) throws StorageException {
		PermissionIndex permissionIndex = openGlobalIndex(PermissionIndex.class);
		Set<RoleAssignment> removals = new HashSet<>();
		// The returned roles include global assignments; those are kept because they apply to all
		// projects, and only assignments made for this project are collected.
		for (RoleAssignmentWithGlobalInfo assignment : permissionIndex.getProjectRoles(projectId)) {
			if (!assignment.isGlobal) {
				removals.add(new RoleAssignment(assignment.subjectType, assignment.subjectId, assignment.roleName));
			}
		}
		// No change is written when there is nothing to remove.
		if (!removals.isEmpty()) {
			permissionIndex.changeProjectRoleAssignments(projectId, new RoleChange(Set.of(), removals));
		}
	}

	/** Removes the dashboards that reference no other existing project. */
	private void removeDashboardsOfProject(ProjectInfo project, ProjectIndex projectIndex) throws StorageException {
		DashboardIndex dashboardIndex = openGlobalIndex(DashboardIndex.class);
		ProjectDashboardsMappingIndex mappingIndex = openGlobalIndex(ProjectDashboardsMappingIndex.class);
		// The set merges dashboard IDs mapped under several of the project's public IDs, so each
		// dashboard is checked once.
		Set<UUID> dashboardIds = new HashSet<>();
		for (PublicProjectId publicId : project.getPublicIds()) {
			dashboardIds.addAll(mappingIndex.getDashboardsForProject(publicId));
		}
		for (DashboardDescriptor dashboard : dashboardIndex.getDashboards(dashboardIds)) {
			boolean referencesOtherProject = false;
			// A dashboard is kept only if it references another project that still resolves;
			// references to this project's own public IDs or to unknown projects do not keep it.
			// For example, a dashboard naming this project and one already removed project is
			// deleted.
			for (PublicProjectId referenced : DashboardUtils.extractProjectIdsFromDashboard(dashboard.getDescriptor())) {
				if (!project.getPublicIds().contains(referenced)
						&& projectIndex.tryResolveProject(referenced).isPresent()) {
					referencesOtherProject = true;
				}
			}
			if (!referencesOtherProject) {
				// The mapping entries are removed with the dashboard, so the mapping index does
				// not point at a removed dashboard.
				dashboardIndex.removeDashboard(dashboard.getId());
				mappingIndex.removeMappingsForDashboard(dashboard.getId());
			}
		}
	}

	/** Records that the user visited the project (for the most recently visited projects). */
	@Override
	public void registerProjectViewedByUser() throws StorageException {
		// The activity is recorded for the project this request is bound to, for the current user,
		// with the current time in epoch milliseconds.
		openGlobalIndex(ProjectUserActivityIndex.class).recordActivity(serviceInfo.getPrimaryPublicId(),
				List.of(getUser().getUsername()), DateTimeUtils.now().toEpochMilli());
	}

	/** Returns the project or throws a 404. */
	private ProjectInfo getExistingProject(IProjectId projectId) throws StorageException {
		ProjectInfo project = getIndexLayer().resolveProject(projectId);
		if (project == null) {
			throw new NotFoundException("Project " + projectId + " does not exist.");
		}
		return project;
	}

	/** Converts the project info to the form of the legacy API. */
	private static V89ProjectInfoUnmigrated toLegacy(ProjectInfo project) {
		// An absent parent project is passed to the legacy form as null.
		return new V89ProjectInfoUnmigrated(new V89ProjectInfoMigrated(project.getInternalId(), project.getName(),
				project.getPublicIds(), project.getParentProjectId().orElse(null), project.getDescription(),
				project.getCreationTimestamp()));
	}

	/** The fields of a legacy project info that can be edited. */
	private record LegacyProjectInfoFields(@JsonProperty("name") String name,
			@JsonProperty("description") @Nullable String description,
			@JsonProperty("publicIds") List<PublicProjectId> publicIds) {

		/** Constructor for JSON. */
		@JsonCreator
		private LegacyProjectInfoFields {
		}
	}
}
