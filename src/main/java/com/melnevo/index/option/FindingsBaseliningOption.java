package com.melnevo.index.option;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.index.option.EOptionCategory;
import com.melnevo.core.option.EOptionType;
import com.melnevo.core.option.Option;
import com.melnevo.core.config.InstanceConfiguration;
import com.melnevo.core.option.IOption;
import com.melnevo.core.option.OptionFieldDescription;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/** Allows Option updates from UI */
@ExportToTypeScript
@Option(id = FindingsBaseliningOption.OPTION_ID, //
		name = FindingsBaseliningOption.OPTION_NAME, //
		type = EOptionType.USER, //
		multiOption = true, //
		hidden = true, //
		category = EOptionCategory.OTHER)
@IndexValueClass(containedInBackup = true)
public class FindingsBaseliningOption implements IOption {

	/** Change this if fields are added/removed or their types changed */
	private static final long serialVersionUID = 1;

	/** Unique identifier of this option */
	public static final String OPTION_ID = "findings.baselining";

	/** Name of the option */
	public static final String OPTION_NAME = "Findings baselining";

	/**
	 * Contains the baseline token to be used for filtering the findings. The token may be a version number, a revision number, a timestamp
	 * stamp or a meta-revision token. Can be <code>null</code>
	 */
	@JsonProperty("baselineUrlToken")
	@OptionFieldDescription(name = "The baseline token (e.g. timespan-30) to be used for filtering findings. Can be <code>null</code>")
	public @Nullable String baselineUrlToken = null;

	/**
	 * Flag for defining if findings should also be shown in files that have been changed since the baseline revision.
	 */
	@JsonProperty("includeFindingsInChangedCode")
	@OptionFieldDescription(name = "Also display findings in code changed since the baseline.")
	public boolean includeFindingsInChangedCode = false;

	/**
	 * Flag for definig if only findings in changed files or lines should be shown. Relevant only in conjunction with
	 * {@see includeFindingsInChangedCode}.
	 */
	@JsonProperty("onlyFindingsInChangedCode")
	@OptionFieldDescription(name = "Display findings in code changed only, since the baseline.")
	public boolean onlyFindingsInChangedCode = false;

	/** {@inheritDoc} */
	@Override
	public String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration) {
		// no option configuration dependent validation pending
		return null;
	}
}
