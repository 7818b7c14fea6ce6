package com.melnevo.ui.option;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.config.InstanceConfiguration;
import com.melnevo.core.option.EOptionType;
import com.melnevo.core.option.IOption;
import com.melnevo.core.option.Option;
import com.melnevo.core.option.OptionFieldDescription;

import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.index.option.EOptionCategory;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/** Saves whether the user wants the test coverage highlighted in the code view. */
@ExportToTypeScript
@Option(id = TestCoverageVisibilityOption.OPTION_ID,
		name = TestCoverageVisibilityOption.OPTION_NAME,
		type = EOptionType.USER,
		hidden = true,
		category = EOptionCategory.OTHER)
@IndexValueClass(containedInBackup = true)
public class TestCoverageVisibilityOption implements IOption {

	private static final long serialVersionUID = 1L;

	/** The id of the option. */
	public static final String OPTION_ID = "testcoverage.visibility";

	/** The name of the option. */
	public static final String OPTION_NAME = "Test coverage highlighting";

	/** Whether the test coverage is highlighted. */
	@OptionFieldDescription(name = "Highlight test coverage")
	@JsonProperty
	public boolean testCoverageVisible = false;

	/** Any value is valid. */
	@Override
	public String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration) {
		return null;
	}
}
