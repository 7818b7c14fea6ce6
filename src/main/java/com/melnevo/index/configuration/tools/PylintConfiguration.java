package com.melnevo.index.configuration.tools;

import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.analysis.configuration.model.ToolConfigurationBase;

/**
 * This configuration is responsible for applying PyLint checks to the analyzed repositories. Plus contains the
 * properties of said checks.
 */
public class PylintConfiguration extends ToolConfigurationBase {

	/**
	 * Category identifier used for all findings by PyLint.
	 */
	public static final String CATEGORY_NAME = "Pylint";
	/**
	 * The name of the file containing the mapping between PyLint check categories and their readable names.
	 */
	public static final String PYLINT_MAPPINGS_TSV = "pylint/check-mappings.tsv";
	private static final String DESCRIPTIONS_PATH = "pylint";

	/**
	 * Creates a new configuration instance.
	 */
	public PylintConfiguration() throws ProjectConfigurationException {
		// Passes an empty options file path, so no tool check options are declared for Pylint.
		super(EAnalysisTool.PYLINT, CATEGORY_NAME, PYLINT_MAPPINGS_TSV, "");
		declareCodeScopeAware();
	}

	@Override
	protected String getDescription(String categoryIdentifier) {
		// Descriptions are looked up by category identifier in the "pylint" resource directory.
		return getDescriptionFromPath(categoryIdentifier, DESCRIPTIONS_PATH);
	}
}
