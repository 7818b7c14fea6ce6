package com.melnevo.core.permissions;

import com.melnevo.core.log.AuditLogs;
import com.melnevo.core.permissions.roles.EBasicPermission;
import com.melnevo.core.permissions.roles.EBasicPermissionScope;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.core.user.User;

import jakarta.ws.rs.ForbiddenException;
import jakarta.ws.rs.InternalServerErrorException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.license.LicenseManager;
import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.index.shared.ProjectIdBase;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.permissions.UnauthorizedException;

/**
 * The permissions of the user of a service request. The check methods throw a {@link ForbiddenException} if a
 * permission is missing.
 */
public class ServicePermissions {

	/** The permissions of the user. */
	private final UserPermissions userPermissions;

	/** The project of the request, if any. */
	private final @Nullable IProjectId currentProject;

	/** The projects. */
	private final ProjectIndex projectIndex;

	/** The roles and assignments. */
	private final PermissionIndex permissionIndex;

	/** Constructor. */
	public ServicePermissions(UserPermissions userPermissions, @Nullable IProjectId currentProject,
			ProjectIndex projectIndex, PermissionIndex permissionIndex) {
		this.userPermissions = userPermissions;
		this.currentProject = currentProject;
		this.projectIndex = projectIndex;
		this.permissionIndex = permissionIndex;
	}

	/** Returns whether the user has the global permission. */
	public boolean hasGlobalPermission(EGlobalPermission permission) {
		return userPermissions.getGlobalPermissions().contains(permission);
	}

	/** Checks that the user has the global permission. */
	public void checkGlobalPermission(EGlobalPermission permission) {
		if (!hasGlobalPermission(permission)) {
			throw new ForbiddenException(createGlobalMessage(permission));
		}
	}

	/** Checks that the user has the global permission, for services that report a missing permission as such. */
	public void checkGlobalPermissionWithLegacyException(EGlobalPermission permission) throws UnauthorizedException {
		if (!hasGlobalPermission(permission)) {
			throw new UnauthorizedException(createGlobalMessage(permission));
		}
	}

	/** Checks that the user may use the administrative services. */
	public void checkAccessAdministrativeServices() {
		checkGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES);
	}

	/** Returns whether the user has the permission on the instance of the scope. */
	public boolean hasBasicPermission(EBasicPermissionScope scope, String instanceId, EBasicPermission permission) {
		return userPermissions.getBasicPermissions(scope, instanceId, this::mayViewProject).contains(permission);
	}

	/** Checks that the user has the permission on the instance of the scope. */
	public void checkBasicPermission(EBasicPermissionScope scope, String instanceId, EBasicPermission permission) {
		if (!hasBasicPermission(scope, instanceId, permission)) {
			throw new ForbiddenException(createBasicMessage(scope, instanceId, permission));
		}
	}

	/** Checks that the user has the permission on all the instances of the scope. */
	public void checkBasicPermissionForAll(EBasicPermissionScope scope, Collection<String> instanceIds,
			EBasicPermission permission) {
		for (String instanceId : instanceIds) {
			checkBasicPermission(scope, instanceId, permission);
		}
	}

	/** Checks the permission on the instance, for services that report a missing permission as such. */
	public void checkBasicPermissionWithLegacyException(EBasicPermissionScope scope, String instanceId,
			EBasicPermission permission) throws UnauthorizedException {
		if (!hasBasicPermission(scope, instanceId, permission)) {
			throw new UnauthorizedException(createBasicMessage(scope, instanceId, permission));
		}
	}

	/** Returns the permissions of the user on all instances of the scope. */
	public PermissionLookup<EBasicPermission> getPermissionLookup(EBasicPermissionScope scope) {
		return userPermissions.createLookup(scope, this::mayViewProject);
	}

	/** Returns whether the user has the permission on the project; {@code false} if it does not exist. */
	public boolean userHasProjectPermission(IProjectId projectId, EProjectPermission permission)
			throws StorageException {
		Optional<ProjectInfo> project = projectIndex.tryResolveProject(projectId);
		return project.isPresent() && hasProjectPermission(project.get(), permission);
	}

	/** Returns whether the user has the permission on the project; {@code false} if it does not exist. */
	public boolean userHasProjectPermission(String projectId, EProjectPermission permission) throws StorageException {
		return userHasProjectPermission(ProjectIdBase.convert(projectId), permission);
	}

	/** Returns whether the user has the permission on the project of the request. */
	public boolean userHasProjectPermission(EProjectPermission permission) throws StorageException {
		return currentProject != null && userHasProjectPermission(currentProject, permission);
	}

	/** Returns whether the user has the permission on the project. */
	private boolean hasProjectPermission(ProjectInfo project, EProjectPermission permission) {
		return userPermissions.getProjectPermissions(project.getPublicIds()).contains(permission);
	}

	/** Checks that the user has the permission on the project. */
	public void checkProjectPermission(IProjectId projectId, EProjectPermission permission) throws StorageException {
		if (!userHasProjectPermission(projectId, permission)) {
			String message = createMessage(permission.readableName + " on project " + projectId);
			AuditLogs.failedProjectPermissionCheck(permission, message);
			throw new ForbiddenException(message);
		}
	}

	/** Returns whether a project with the given id exists. */
	public boolean checkForExistingProject(IProjectId projectId) throws StorageException {
		return projectIndex.tryResolveProject(projectId).isPresent();
	}

	/** Returns whether the user may view the project. */
	public boolean mayReadProject(IProjectId projectId) throws StorageException {
		return userHasProjectPermission(projectId, EProjectPermission.VIEW);
	}

	/** Checks that the user may view the project. */
	public void checkReadInProject(IProjectId projectId) throws StorageException {
		checkProjectPermission(projectId, EProjectPermission.VIEW);
	}

	/** Checks that the user may view the project. */
	public void checkReadInProject(String projectId) throws StorageException {
		checkReadInProject(ProjectIdBase.convert(projectId));
	}

	/** Checks that the user may view all the projects. */
	public void checkReadInProjects(Collection<? extends IProjectId> projectIds) throws StorageException {
		for (IProjectId projectId : projectIds) {
			checkReadInProject(projectId);
		}
	}

	/** Checks that the user may view the project of the request. */
	public void checkReadCurrentProject() throws StorageException {
		checkReadInProject(getCurrentProject());
	}

	/** Checks that the user may upload external analysis results to the project of the request. */
	public void checkExternalUpload() throws StorageException {
		checkProjectPermission(getCurrentProject(), EProjectPermission.EXTERNAL_UPLOADS);
	}

	/** Checks that the user may trigger the commit hook of the project. */
	public void checkCommitHook(IProjectId projectId) throws StorageException {
		checkProjectPermission(projectId, EProjectPermission.TRIGGER_COMMIT_HOOK);
	}

	/** Checks that the user may back up the global data (if included) and the data of the projects. */
	public void checkBackupPermissions(boolean includeGlobalData, Set<PublicProjectId> projectIds)
			throws StorageException {
		if (includeGlobalData) {
			checkGlobalPermission(EGlobalPermission.BACKUP);
		}
		for (PublicProjectId projectId : projectIds) {
			checkProjectPermission(projectId, EProjectPermission.BACKUP_DATA);
		}
	}

	/** Returns the project of the request. */
	private IProjectId getCurrentProject() {
		if (currentProject == null) {
			throw new ForbiddenException("The request does not refer to a project.");
		}
		return currentProject;
	}

	/** Returns the projects the user may view, except those being deleted or reanalysed. */
	public List<ProjectInfo> getVisibleProjects() throws StorageException {
		return getVisibleProjects(false, false);
	}

	/** Returns the projects the user may view. */
	public List<ProjectInfo> getVisibleProjects(boolean includeDeletingProjects, boolean includeReanalyzingProjects)
			throws StorageException {
		List<ProjectInfo> result = new ArrayList<>();
		for (ProjectInfo project : projectIndex.getAllProjectInfos()) {
			if ((!includeDeletingProjects && project.isDeleting())
					|| (!includeReanalyzingProjects && project.isReanalyzing())) {
				continue;
			}
			if (hasProjectPermission(project, EProjectPermission.VIEW)) {
				result.add(project);
			}
		}
		return result;
	}

	/** Returns whether the user may view the project with the given id (primary public id or alias). */
	private boolean mayViewProject(String projectId) {
		try {
			Optional<ProjectInfo> project = projectIndex.tryResolveProject(projectId);
			return project.isPresent() && hasProjectPermission(project.get(), EProjectPermission.VIEW);
		} catch (StorageException e) {
			throw new InternalServerErrorException("Could not read project " + projectId, e);
		}
	}

	/** Returns a modifier of roles and assignments acting for the user. */
	public PermissionModifier createPermissionModifier() {
		return new PermissionModifier(projectIndex, permissionIndex, userPermissions);
	}

	/** Returns what the user may do on the instance. */
	public PermissionSummary createPermissionSummary() {
		return new PermissionSummary(userPermissions.isAdmin(), userPermissions.getGlobalPermissions(),
				mayAccessAdminPerspective(), mayAccessProjectsPerspective(), mayAccessAuditPerspective(),
				mayAccessReportsPerspective());
	}

	/** Returns whether the user may edit all dashboards. */
	public boolean hasAdminDashboardAccess() {
		return userPermissions.isAdmin();
	}

	/** Returns whether the user may view the status of the instance. */
	public boolean mayViewSystemStatus() {
		return hasGlobalPermission(EGlobalPermission.VIEW_SYSTEM_STATUS);
	}

	/**
	 * Returns whether the user may configure users or groups, edit the global notification settings or create
	 * backups.
	 */
	public boolean mayAccessAdminPerspective() {
		return hasGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
				|| hasGlobalPermission(EGlobalPermission.EDIT_GLOBAL_NOTIFICATION_SETTINGS)
				|| hasGlobalPermission(EGlobalPermission.BACKUP) || mayViewAuthenticationServers();
	}

	/**
	 * Returns whether the user may configure projects, analysis profiles or metric threshold configurations, or edit
	 * the schemas of external findings or metrics.
	 */
	public boolean mayAccessProjectsPerspective() {
		return mayConfigureProjects() || mayConfigureAnalysisProfiles()
				|| hasGlobalPermission(EGlobalPermission.CREATE_METRIC_THRESHOLD_CONFIGURATIONS)
				|| grantsAnywhere(EBasicPermissionScope.METRIC_THRESHOLD_CONFIGURATIONS, EBasicPermission.VIEW)
				|| hasGlobalPermission(EGlobalPermission.EDIT_EXTERNAL_FINDINGS_SCHEMA)
				|| hasGlobalPermission(EGlobalPermission.EDIT_EXTERNAL_METRICS_SCHEMA);
	}

	/** Returns whether the user may create analysis profiles or view an existing one. */
	public boolean mayConfigureAnalysisProfiles() {
		return hasGlobalPermission(EGlobalPermission.CREATE_ANALYSIS_PROFILES)
				|| grantsAnywhere(EBasicPermissionScope.ANALYSIS_PROFILES, EBasicPermission.VIEW);
	}

	/** Returns whether the licence includes audit support. */
	public boolean mayAccessAuditPerspective() {
		return LicenseManager.getInstance().isAuditLicensed();
	}

	/** Returns whether the user may view the system status or use the administrative services. */
	public boolean mayRetrieveGlobalAnalysisProgress() {
		return mayViewSystemStatus() || hasGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES);
	}

	/** Returns whether the user may create projects or view an existing project. */
	public boolean mayConfigureProjects() {
		if (hasGlobalPermission(EGlobalPermission.CREATE_PROJECTS)) {
			return true;
		}
		try {
			return !getVisibleProjects(true, true).isEmpty();
		} catch (StorageException e) {
			throw new InternalServerErrorException("Could not read the projects", e);
		}
	}

	/** Checks that the user may configure projects. */
	public void checkConfigureProjects() {
		if (!mayConfigureProjects()) {
			throw new ForbiddenException(createMessage("Configure Projects"));
		}
	}

	/** Returns whether the user may create external accounts or edit an existing one. */
	public boolean mayConfigureExternalAccounts() {
		return hasGlobalPermission(EGlobalPermission.CREATE_EXTERNAL_TOOL_ACCOUNTS)
				|| grantsAnywhere(EBasicPermissionScope.EXTERNAL_TOOL_ACCOUNTS, EBasicPermission.EDIT);
	}

	/** Returns whether the user may create or edit users or groups. */
	public boolean mayViewAuthenticationServers() {
		return hasGlobalPermission(EGlobalPermission.CREATE_USERS)
				|| hasGlobalPermission(EGlobalPermission.CREATE_GROUPS)
				|| grantsAnywhere(EBasicPermissionScope.USERS, EBasicPermission.EDIT)
				|| grantsAnywhere(EBasicPermissionScope.GROUPS, EBasicPermission.EDIT);
	}

	/** Returns whether the user may create quality reports or view an existing one. */
	public boolean mayAccessReportsPerspective() {
		return hasGlobalPermission(EGlobalPermission.CREATE_QUALITY_REPORTS)
				|| grantsAnywhere(EBasicPermissionScope.REPORTS, EBasicPermission.VIEW);
	}

	/** Returns whether the user has the permission on at least one instance of the scope. */
	private boolean grantsAnywhere(EBasicPermissionScope scope, EBasicPermission permission) {
		return getPermissionLookup(scope).grantsAnywhere(permission);
	}

	/** Creates the message of the missing global permission, written to the audit log if its failed checks are. */
	private String createGlobalMessage(EGlobalPermission permission) {
		String message = createMessage(permission.readableName);
		AuditLogs.failedGlobalPermissionCheck(permission, message);
		return message;
	}

	/** Creates the message of the missing basic permission, written to the audit log if its failed checks are. */
	private String createBasicMessage(EBasicPermissionScope scope, String instanceId, EBasicPermission permission) {
		String message = createMessage(permission.readableName + " on " + scope.readableName + " " + instanceId);
		AuditLogs.failedBasicPermissionCheck(permission, message);
		return message;
	}

	/** Creates the message of a missing permission. */
	private String createMessage(String permission) {
		User user = userPermissions.getUser();
		return "Permission denied for user " + (user == null ? "anonymous" : user.getUsername()) + "! Required: "
				+ permission;
	}
}
