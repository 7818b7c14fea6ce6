/*
 * Declares the hidden, user-level option that records which metrics are hidden in the issue
 * container table. Its stored comma-separated names and its validation come from
 * MetricVisibilityOptionBase, and the option is included in backups and exported to TypeScript.
 */
package com.melnevo.ui.option;

import org.solmerio.engine.index.option.EOptionCategory;
import com.melnevo.core.option.EOptionType;
import com.melnevo.core.option.Option;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Saves which metrics are hidden in the issue container table.
 */
@ExportToTypeScript
@Option(id = IssueContainerVisibleMetricsOption.OPTION_ID,
		name = IssueContainerVisibleMetricsOption.OPTION_NAME,
		type = EOptionType.USER,
		hidden = true,
		category = EOptionCategory.OTHER)
@IndexValueClass(containedInBackup = true)
public class IssueContainerVisibleMetricsOption extends MetricVisibilityOptionBase {

	private static final long serialVersionUID = 1L;
	public static final String OPTION_ID = "issue.container.metrics.visibility";
	public static final String OPTION_NAME = "Visibility settings for metrics in the issue container table";

}
