/*
 * Declares the hidden, per-user option that records which metrics are hidden in the activity
 * perspective. It inherits the hiddenMetrics field and the no-op validation from
 * MetricVisibilityOptionBase, and it is kept in backups and exported to TypeScript.
 */
package com.melnevo.ui.option;

import org.solmerio.engine.index.option.EOptionCategory;
import com.melnevo.core.option.EOptionType;
import com.melnevo.core.option.Option;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Saves backup metrics visibility for the activity perspective.
 */
@ExportToTypeScript
@Option(id = ActivityPerspectiveVisibleMetricsOption.OPTION_ID,
		name = ActivityPerspectiveVisibleMetricsOption.OPTION_NAME,
		type = EOptionType.USER,
		hidden = true,
		category = EOptionCategory.OTHER)
@IndexValueClass(containedInBackup = true)
public class ActivityPerspectiveVisibleMetricsOption extends MetricVisibilityOptionBase {
	private static final long serialVersionUID = 1L;
	public static final String OPTION_ID = "activity.metrics.visibility";
	public static final String OPTION_NAME = "Visibility settings for metrics in the activity perspective";
}
