/*
 * Declares the hidden, per-user option for metrics hidden in the code scopes container table. The
 * stored string and the validation are inherited from MetricVisibilityOptionBase. The option is
 * part of backups and is exported to TypeScript.
 */
package com.melnevo.ui.option;

import org.solmerio.engine.index.option.EOptionCategory;
import com.melnevo.core.option.EOptionType;
import com.melnevo.core.option.Option;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Saves backup metrics visibility for the code scopes perspective.
 */
@ExportToTypeScript
@Option(id = CodeScopesContainerVisibleMetricsOption.OPTION_ID,
		name = CodeScopesContainerVisibleMetricsOption.OPTION_NAME,
		type = EOptionType.USER,
		hidden = true,
		category = EOptionCategory.OTHER)
@IndexValueClass(containedInBackup = true)
public class CodeScopesContainerVisibleMetricsOption extends MetricVisibilityOptionBase {
	private static final long serialVersionUID = 1L;
	/**
	 * This key differs from the code container table's key only in its first segment, which is
	 * code_scopes instead of code.
	 */
	public static final String OPTION_ID = "code_scopes.container.metrics.visibility";
	public static final String OPTION_NAME = "Visibility settings for metrics in the code scopes container table";
}
