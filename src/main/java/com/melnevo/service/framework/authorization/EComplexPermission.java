package com.melnevo.service.framework.authorization;

import com.melnevo.core.permissions.ServicePermissions;

import java.util.function.Function;

/**
 * Contains complex permissions checks that do not make sense to describe as a simple {@link EGlobalPermission},
 * a {@link EProjectPermission} or {@link EBasicPermission} stateful permission. They are instead implemented as
 * procedures on the {@link ServicePermissions} class that are then referred to by this enum and need to be
 * annotated by the {@link RequiresComplexPermission} annotation.
 */
public enum EComplexPermission {
	/**
	 * Each constant pairs a check method on ServicePermissions with a text shown to explain a
	 * denial; keep the text in line with what the method checks.
	 */
	MAY_ACCESS_ADMIN_PERSPECTIVE(ServicePermissions::mayAccessAdminPerspective, "User must have permissions to configure users or groups or have permissions to edit global notification settings or to create backups."),
	MAY_ACCESS_PROJECTS_PERSPECTIVE(ServicePermissions::mayAccessProjectsPerspective, "User must have permission to either configure projects, analysis profiles, metric" +
			" threshold configurations or permission to edit external findings or metrics schemas."),
	MAY_CONFIGURE_ANALYSIS_PROFILES(ServicePermissions::mayConfigureAnalysisProfiles, "User must either have the permission to create" +
			" analysis profiles, or the permission to view any existing analysis profile."),
	MAY_ACCESS_AUDIT_PERSPECTIVE(ServicePermissions::mayAccessAuditPerspective, "User must have audit support included in the license."),
	MAY_RETRIEVE_GLOBAL_ANALYSIS_PROGRESS(ServicePermissions::mayRetrieveGlobalAnalysisProgress, "User must either have the permission to view system status or the permission to access administrative services."),
	MAY_CONFIGURE_PROJECTS(ServicePermissions::mayConfigureProjects, "User must either have the global permission to create projects, or the permission to view any existing project."),
	MAY_CONFIGURE_EXTERNAL_ACCOUNTS(ServicePermissions::mayConfigureExternalAccounts, "User must have the permission to configure external accounts."),
	MAY_VIEW_AUTHENTICATION_SERVERS(ServicePermissions::mayViewAuthenticationServers, "User must have the permission to edit or create groups or users to view authentication servers.");

	/**
	 * Boxed Boolean result, so a null from the check would make hasPermission throw a
	 * NullPointerException on unboxing.
	 */
	private final Function<ServicePermissions, Boolean> permissionCheck;
	private final String description;

	EComplexPermission(Function<ServicePermissions, Boolean> permissionCheck, String description) {
		this.permissionCheck = permissionCheck;
		this.description = description;
	}

	/**
	 * Runs the stored check against the given permissions; the result depends only on the check,
	 * not on the description.
	 */
	public boolean hasPermission(ServicePermissions servicePermissions) {
		return permissionCheck.apply(servicePermissions);
	}

	public String getDescription() {
		return description;
	}
}
