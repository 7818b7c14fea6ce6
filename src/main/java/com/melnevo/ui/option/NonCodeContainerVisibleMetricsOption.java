/*
 * Declares the hidden, per-user option for metrics hidden in the non-code container table. It adds
 * only the option key and display name to MetricVisibilityOptionBase, and it is kept in backups
 * and exported to TypeScript.
 */
package com.melnevo.ui.option;

import org.solmerio.engine.index.option.EOptionCategory;
import com.melnevo.core.option.EOptionType;
import com.melnevo.core.option.Option;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

@ExportToTypeScript
@Option(id = NonCodeContainerVisibleMetricsOption.OPTION_ID,
		name = NonCodeContainerVisibleMetricsOption.OPTION_NAME,
		type = EOptionType.USER,
		hidden = true,
		category = EOptionCategory.OTHER)
@IndexValueClass(containedInBackup = true)
public class NonCodeContainerVisibleMetricsOption extends MetricVisibilityOptionBase {

	private static final long serialVersionUID = 1L;
	public static final String OPTION_ID = "noncode.container.metrics.visibility";
	public static final String OPTION_NAME = "Visibility settings for metrics in the non-code container table";

}
