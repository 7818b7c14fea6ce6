package com.melnevo.index.baseline;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.config.InstanceConfiguration;
import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.index.option.EOptionCategory;
import com.melnevo.core.option.EOptionType;
import com.melnevo.core.option.IOption;
import com.melnevo.core.option.Option;
import com.melnevo.core.option.OptionFieldDescription;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/**
 * An option to configure the baselining of findings.
 *
 */
@ExportToTypeScript
@Option(id = FindingsBaseliningOption.OPTION_ID, name = FindingsBaseliningOption.OPTION_NAME, type = EOptionType.USER, multiOption = true, hidden = true, category = EOptionCategory.OTHER)
@IndexValueClass(containedInBackup = true)
public class FindingsBaseliningOption implements IOption {

	/**
	 * Kept at 1 because the option is persisted and included in backups.
	 */
	private static final long serialVersionUID = 1L;

	public static final String OPTION_ID = "findings.baselining";

	public static final String OPTION_NAME = "Findings baselining";

	/** The baseline urlToken (e.g timespan-30) that the user has chosen. */
	@JsonProperty
	@OptionFieldDescription(name = "The baseline token (e.g. timespan-30) to be used for filtering findings. Can be <code>null</code>")
	public @Nullable String baselineUrlToken = null;

	/** Whether to also display findings in all code that was changed since the baseline. */
	@JsonProperty
	@OptionFieldDescription(name = "Also display findings in code changed since the baseline.")
	public boolean includeFindingsInChangedCode = false;

	/** Display only findings in code changed since the baseline. */
	@JsonProperty
	@OptionFieldDescription(name = "Display findings in code changed only, since the baseline.")
	public boolean onlyFindingsInChangedCode = false;

	/**
	 * Always returns null; this option has no validation, whatever its fields hold.
	 */
	@Override
	public String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration) {
		return null;
	}
}
