/*
 * Maps each merge request integration toggle to the option name under which a connector stores it,
 * exported for the web UI. Five of the six names equal the strings read by
 * CcpIntegrationFeatureEnablements, so renaming one breaks that lookup.
 */
package com.melnevo.index.repository.git.common;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** Enum of option names for merge request integrations for the web-ui, typescript export */
@ExportToTypeScript
public enum EMergeRequestIntegrationOption {
	FINDINGS("Enable Findings integration for merge requests"),
	TESTING("Enable Testing integration for merge requests"),
	COMMIT_ALERTS("Enable Commit Alerts for merge requests"),
	AGENTIC_REVIEWS("Enable Agentic Reviews for merge requests"),
	METRIC_BADGES("Add Metric Badges to merge requests"),
	CRITICAL_CHANGE_BADGES("Add Critical Change Badges to merge requests");

	private final String optionName;

	EMergeRequestIntegrationOption(String optionName) {
		this.optionName = optionName;
	}

	public String getOptionName() {
		return optionName;
	}
}
