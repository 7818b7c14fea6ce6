package com.melnevo.ui.option;

import org.solmerio.engine.index.option.EOptionCategory;
import com.melnevo.core.option.EOptionType;
import com.melnevo.core.option.Option;

import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Keeps track of metrics user hide in the code container table.
 */
@ExportToTypeScript
@Option(id = CodeContainerVisibleMetricsOption.OPTION_ID,
		name = CodeContainerVisibleMetricsOption.OPTION_NAME,
		type = EOptionType.USER,
		hidden = true,
		category = EOptionCategory.OTHER)
@IndexValueClass(containedInBackup = true)
public class CodeContainerVisibleMetricsOption extends MetricVisibilityOptionBase {

	private static final long serialVersionUID = 1L;
	/**
	 * Storage key; renaming it loses visibility settings users have already saved.
	 */
	public static final String OPTION_ID = "code.container.metrics.visibility";
	public static final String OPTION_NAME = "Visibility settings for metrics in the code container table";

	/**
	 * The metrics displayed per default in the code container table. All metrics not part of this default set should
	 * be hidden by default.
	 */
	public static final Set<String> DEFAULT_VISIBLE_METRICS = CollectionUtils.asHashSet("Files",
			"Source Lines of Code", "Clone Coverage", "Number of Findings", "Comment Completeness Assessment",
			"Line Coverage", "Method Length Assessment", "Nesting Depth Assessment");
}
