/*
 * Declares a project-level option that stores the name of the threshold configuration applied to a
 * project by default. The class annotations register it with its id, display name, category and
 * description, export it to TypeScript and mark it as contained in backups. Its single string
 * field is serialized as a JSON property, and validate checks that a name is set.
 */
package com.melnevo.index.thresholds;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.config.InstanceConfiguration;
import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.index.option.EOptionCategory;
import com.melnevo.core.option.EOptionParameterType;
import com.melnevo.core.option.EOptionType;
import com.melnevo.core.option.IOption;
import com.melnevo.core.option.Option;
import com.melnevo.core.option.OptionFieldDescription;
import com.melnevo.core.option.OptionParameterType;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.lang.Markdown;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Option for configuring which threshold configuration is applied for the
 * project.
 */
@Option(id = ProjectThresholdConfigurationOption.OPTION_ID, name = ProjectThresholdConfigurationOption.OPTION_NAME, type = EOptionType.PROJECT, category = EOptionCategory.THRESHOLDS, description = ProjectThresholdConfigurationOption.OPTION_DESCRIPTION)
@ExportToTypeScript
@IndexValueClass(containedInBackup = true)
public class ProjectThresholdConfigurationOption implements IOption {

	private static final long serialVersionUID = 1L;

	public static final String OPTION_ID = "threshold.configuration";

	public static final String OPTION_NAME = "Threshold Configuration";

	@Markdown
	public static final String OPTION_DESCRIPTION = "This option allows specifying which threshold configuration is applied to the project by default.";

	/**
	 * Starts as "Melnevo Default", so a project that never sets this option still names a
	 * configuration.
	 */
	@JsonProperty
	@OptionParameterType(EOptionParameterType.THRESHOLD_CONFIGURATION)
	@OptionFieldDescription(name = "Project Default")
	@VisibleForTesting
	public String thresholdConfigurationName = "Melnevo Default";

	@Override
	public String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration) {
		// An empty name fails validation, and the returned string is the error message shown for
		// it.
		if (StringUtils.isEmpty(thresholdConfigurationName)) {
			return "Threshold configuration name is required";
		}

		// Null signals that the option is valid.
		return null;
	}

}
