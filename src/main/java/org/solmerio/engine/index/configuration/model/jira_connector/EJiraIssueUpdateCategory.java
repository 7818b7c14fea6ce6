/*
 * Category values for Jira issue update configurations, also exported to TypeScript.
 */
package org.solmerio.engine.index.configuration.model.jira_connector;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

@ExportToTypeScript
public enum EJiraIssueUpdateCategory {
    FINDINGS_BALANCE,
    TGA_COVERAGE
}
