/*
 * Lists the basic permission scopes that stored role data can name, including SAP_CONNECTIONS,
 * which the v236 migrator grants to instance admins.
 */
package com.melnevo.migration.impl.storage.v236;

/**
 * Copy
 * from com.melnevo.core.permissions.roles.EBasicPermissionScope to support
 * migration.
 */
public enum V236EBasicPermissionScope {
	USERS, GROUPS, ANALYSIS_PROFILES, REVIEW_AGENTS,
	METRIC_THRESHOLD_CONFIGURATIONS, EXTERNAL_TOOL_ACCOUNTS,
	EXTERNAL_STORAGE_BACKENDS, REPORTS, RETROSPECTIVES, DASHBOARDS,
	DASHBOARD_TEMPLATES, PROFILER_CONFIGURATIONS, PORTFOLIO_OVERVIEWS,
	RECURRING_RETROSPECTIVES, SAP_CONNECTIONS
}
