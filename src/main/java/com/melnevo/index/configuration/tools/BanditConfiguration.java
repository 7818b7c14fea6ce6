package com.melnevo.index.configuration.tools;

import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.analysis.configuration.model.ToolConfigurationBase;

/**
 * The configuration of Bandit, the security linter for Python run by Melnevo. The checks and their options are read
 * from {@value #CHECK_MAPPINGS_FILE} and {@value #CHECK_OPTIONS_FILE}, the descriptions from
 * {@value #DESCRIPTIONS_PATH}, the required Bandit version from "bandit/version.txt" (all relative to this class).
 */
public class BanditConfiguration extends ToolConfigurationBase {

	/** The category of the findings. */
	public static final String FINDING_CATEGORY = "Bandit";

	/** The mapping of the checks. */
	private static final String CHECK_MAPPINGS_FILE = "bandit/check-mappings.tsv";

	/** The options of the checks. */
	private static final String CHECK_OPTIONS_FILE = "bandit/check-options.tsv";

	/** The folder of the check descriptions. */
	private static final String DESCRIPTIONS_PATH = "bandit/descriptions";

	/** Constructor. */
	public BanditConfiguration() throws ProjectConfigurationException {
		super(EAnalysisTool.BANDIT, FINDING_CATEGORY, DESCRIPTIONS_PATH, CHECK_MAPPINGS_FILE, CHECK_OPTIONS_FILE,
				null);
		declareCodeScopeAware();
	}
}
