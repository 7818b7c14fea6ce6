package com.melnevo.index.configuration.tools;

import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** Configuration for the StyleCop integration to Melnevo. */
public class StyleCopConfiguration extends RaexConfigurationBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Path to the mappings file from StyleCop rule ids to names and exclude
	 * patterns.
	 */
	private static final String STYLECOP_MAPPINGS_TSV = "stylecop/check-mappings.tsv";

	private static final String DESCRIPTIONS_PATH = "stylecop";

	/** Creates the default configuration. */
	public StyleCopConfiguration() throws ProjectConfigurationException {
		super(EAnalysisTool.STYLECOP, "RAËX", "stylecop", STYLECOP_MAPPINGS_TSV);
		declareCodeScopeAware();
	}

	@Override
	protected String getDescription(String checkId) {
		String description = super.getDescription(checkId);
		// Everything before the "## Cause" heading is cut off; if the heading is missing, the full
		// description is kept and a warning is logged.
		int causeIndex = description.indexOf("## Cause");
		if (causeIndex != -1) {
			return description.substring(causeIndex);
		} else {
			LOGGER.warn("Unexpected format of StyleCop description file. Did not find Cause section for rule {}",
					checkId);
		}
		return description;
	}
}
