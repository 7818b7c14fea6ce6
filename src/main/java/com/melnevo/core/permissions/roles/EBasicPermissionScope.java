/*
 * Lists the kinds of entities that exist outside any project. Each kind carries a display label
 * and the global permission needed to create entities of that kind. Both values are set once by
 * the constructor and read through public final fields.
 */
package com.melnevo.core.permissions.roles;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/**
 * Permissions that are not specific to a project.
 */
@ExportToTypeScript
@IndexValueClass(containedInBackup = true)
public enum EBasicPermissionScope {
	/**
	 * DASHBOARDS and SAP_CONNECTIONS pass null, so their createPermission is null and callers must
	 * handle that case. RETROSPECTIVES and RECURRING_RETROSPECTIVES both use
	 * CREATE_RETROSPECTIVES, so a lookup from permission to scope can find two matches.
	 */
	USERS("User", EGlobalPermission.CREATE_USERS), GROUPS("Group", EGlobalPermission.CREATE_GROUPS), ANALYSIS_PROFILES(
			"Analysis Profile",
			EGlobalPermission.CREATE_ANALYSIS_PROFILES
	), REVIEW_AGENTS("Review Agent", EGlobalPermission.CREATE_REVIEW_AGENTS), METRIC_THRESHOLD_CONFIGURATIONS(
			"Metric Threshold Configuration",
			EGlobalPermission.CREATE_METRIC_THRESHOLD_CONFIGURATIONS
	), EXTERNAL_TOOL_ACCOUNTS("External Account",
			EGlobalPermission.CREATE_EXTERNAL_TOOL_ACCOUNTS
	), EXTERNAL_STORAGE_BACKENDS("External Storage Backend",
			EGlobalPermission.CREATE_EXTERNAL_STORAGE_BACKENDS
	), REPORTS("Quality Report", EGlobalPermission.CREATE_QUALITY_REPORTS), RETROSPECTIVES("Retrospectives",
			EGlobalPermission.CREATE_RETROSPECTIVES
	), DASHBOARDS("Dashboard", null), DASHBOARD_TEMPLATES("Dashboard Template",
			EGlobalPermission.CREATE_DASHBOARD_TEMPLATES
	), PROFILER_CONFIGURATIONS("Profiler Configuration",
			EGlobalPermission.CREATE_PROFILER_CONFIGURATIONS
	), PORTFOLIO_OVERVIEWS("Portfolio Overview",
			EGlobalPermission.CREATE_PORTFOLIO_OVERVIEWS
	), RECURRING_RETROSPECTIVES("Recurring Retrospectives", EGlobalPermission.CREATE_RETROSPECTIVES), SAP_CONNECTIONS(
			"SAP ABAP Connection",
			null
	);

	/**
	 * Label from the first constructor argument, e.g. "User" for USERS; it is never null for the
	 * listed constants.
	 */
	public final String readableName;

	/**
	 * The global permission that allows users to create entities of this scope.
	 */
	public final @Nullable EGlobalPermission createPermission;

	/**
	 * The argument called name ends up in readableName.
	 */
	EBasicPermissionScope(String name, @Nullable EGlobalPermission createPermission) {
		this.readableName = name;
		this.createPermission = createPermission;
	}
}
