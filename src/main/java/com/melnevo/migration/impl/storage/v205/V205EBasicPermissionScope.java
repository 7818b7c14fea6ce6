package com.melnevo.migration.impl.storage.v205;

/** Scope on which a subject can have a basic permission role. */
public enum V205EBasicPermissionScope {

	/** Permissions on user accounts */
	USERS,
	/** Permissions on user groups */
	GROUPS,

	/** Permissions on analysis profiles */
	ANALYSIS_PROFILES,
	/** Permissions on metric threshold configurations */
	METRIC_THRESHOLD_CONFIGURATIONS,

	/** Permissions on external tool accounts */
	EXTERNAL_TOOL_ACCOUNTS,

	/** Permissions on external storage backends */
	EXTERNAL_STORAGE_BACKENDS,

	/** Permissions on reports */
	REPORTS,

	/** Permissions on retrospectives */
	RETROSPECTIVES,

	/** Permissions on dashboards */
	DASHBOARDS,
	/** Permissions on dashboard templates */
	DASHBOARD_TEMPLATES,

	/** Permissions on profiler configurations */
	PROFILER_CONFIGURATIONS,

	/** Permissions on portfolio overviews */
	PORTFOLIO_OVERVIEWS
}
