package com.melnevo.migration.impl.storage.v181;

/**
 * Contains all global permissions known at storage version 181.
 */
public enum V181EGlobalPermission {
	/** Aggregate GlobalPermissions for the Administrative Services item */
	ACCESS_ADMINISTRATIVE_SERVICES,

	/** Trigger a server backup */
	BACKUP,

	/** Create projects */
	CREATE_PROJECTS,

	/** Create users */
	CREATE_USERS,

	/** Create groups */
	CREATE_GROUPS,

	/** Create analysis profiles */
	CREATE_ANALYSIS_PROFILES,

	/** Create quality reports */
	CREATE_QUALITY_REPORTS,

	/** Create retrospectives */
	CREATE_RETROSPECTIVES,

	/** Create metric threshold configurations */
	CREATE_METRIC_THRESHOLD_CONFIGURATIONS,

	/** Create external tool accounts */
	CREATE_EXTERNAL_TOOL_ACCOUNTS,

	/** Create and edit external storage backends */
	CREATE_EXTERNAL_STORAGE_BACKENDS,

	/** Create and edit dashboard templates */
	CREATE_DASHBOARD_TEMPLATES,

	/** Create profiler configurations */
	CREATE_PROFILER_CONFIGURATIONS,

	/** Create support requests */
	CREATE_SUPPORT_REQUEST,

	/** Edit external metrics schema */
	EDIT_EXTERNAL_METRICS_SCHEMA,

	/** Edit external findings schema */
	EDIT_EXTERNAL_FINDINGS_SCHEMA,

	/** Edit global notification settings */
	EDIT_GLOBAL_NOTIFICATION_SETTINGS,

	/** Edit server options */
	EDIT_SERVER_OPTIONS,

	/** Edit global roles */
	EDIT_GLOBAL_ROLES,

	/** Edit roles */
	EDIT_ROLES,

	/** View system status */
	VIEW_SYSTEM_STATUS,

	/** View user statistics */
	VIEW_USER_STATISTICS,

	/** Access monitoring services */
	MONITORING_SERVICES
}
