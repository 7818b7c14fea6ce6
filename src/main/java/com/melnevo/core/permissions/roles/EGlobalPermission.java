package com.melnevo.core.permissions.roles;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/** Permissions that are not tied to a project or object. */
@ExportToTypeScript
@IndexValueClass(containedInBackup = true)
public enum EGlobalPermission implements IPermission {

	/** Use the administrative services. */
	ACCESS_ADMINISTRATIVE_SERVICES("Access Administrative Services", "Use the administrative services of the instance."),

	/** Create backups. */
	BACKUP("Backup", "Create backups of the global data."),

	/** Create projects. */
	CREATE_PROJECTS("Create Projects", "Create new projects."),

	/** Create users. */
	CREATE_USERS("Create Users", "Create new users."),

	/** Create groups. */
	CREATE_GROUPS("Create Groups", "Create new groups."),

	/** Create analysis profiles. */
	CREATE_ANALYSIS_PROFILES("Create Analysis Profiles", "Create new analysis profiles."),

	/** Create quality reports. */
	CREATE_QUALITY_REPORTS("Create Quality Reports", "Create new quality reports."),

	/** Create retrospectives. */
	CREATE_RETROSPECTIVES("Create Retrospectives", "Create new retrospectives."),

	/** Create metric threshold configurations. */
	CREATE_METRIC_THRESHOLD_CONFIGURATIONS("Create Metric Threshold Configurations",
			"Create new metric threshold configurations."),

	/** Create external accounts. */
	CREATE_EXTERNAL_TOOL_ACCOUNTS("Create External Accounts", "Create new accounts of external tools."),

	/** Create external storage backends. */
	CREATE_EXTERNAL_STORAGE_BACKENDS("Create External Storage Backends", "Create and edit external storage backends."),

	/** Create dashboard templates. */
	CREATE_DASHBOARD_TEMPLATES("Create Dashboard Templates", "Create and edit dashboard templates."),

	/** Create profiler configurations. */
	CREATE_PROFILER_CONFIGURATIONS("Create Profiler Configurations", "Create new profiler configurations."),

	/** Create portfolio overviews. */
	CREATE_PORTFOLIO_OVERVIEWS("Create Portfolio Overviews", "Create new portfolio overviews."),

	/** Create review agents. */
	CREATE_REVIEW_AGENTS("Create Review Agents", "Create new review agents."),

	/** Create support requests. */
	CREATE_SUPPORT_REQUEST("Create Support Requests", "Create support requests."),

	/** Edit the external metrics schema. */
	EDIT_EXTERNAL_METRICS_SCHEMA("Edit External Metrics Schema", "Edit the schema of external metrics."),

	/** Edit the external findings schema. */
	EDIT_EXTERNAL_FINDINGS_SCHEMA("Edit External Findings Schema", "Edit the schema of external findings."),

	/** Edit the global notification settings. */
	EDIT_GLOBAL_NOTIFICATION_SETTINGS("Edit Global Notification Settings", "Edit the global notification settings."),

	/** Edit the server options. */
	EDIT_SERVER_OPTIONS("Edit Server Options", "Edit the server settings."),

	/** Assign global roles. */
	EDIT_GLOBAL_ROLES("Assign Global Roles", "Assign global roles and global project or object roles."),

	/** Edit the roles. */
	EDIT_ROLES("Edit Roles", "Create, edit and delete global and project roles."),

	/** View the system status. */
	VIEW_SYSTEM_STATUS("View System Status", "View the status of the instance."),

	/** View user statistics. */
	VIEW_USER_STATISTICS("View User Statistics", "View statistics of the users of the instance."),

	/** Use the monitoring services. */
	MONITORING_SERVICES("Access Monitoring Services", "Use the monitoring services of the instance.");

	/** The name shown to users. */
	public final String readableName;

	/** What the permission allows. */
	public final String description;

	EGlobalPermission(String readableName, String description) {
		this.readableName = readableName;
		this.description = description;
	}
}
