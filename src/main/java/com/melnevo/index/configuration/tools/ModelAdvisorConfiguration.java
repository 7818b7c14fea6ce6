package com.melnevo.index.configuration.tools;

import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.analysis.configuration.model.ToolConfigurationBase;

/**
 * Configuration for creating the profile and metrics for the model advisor based
 * engines
 */
public class ModelAdvisorConfiguration extends ToolConfigurationBase {

	/** Finding category name for model advisor findings. */
	public static final String MODEL_ADVISOR_FINDING_CATEGORY = "Model Advisor";
	private static final String CHECK_MAPPINGS_TSV = "model-advisor/check-mappings.tsv";
	private static final String DESCRIPTIONS_PATH = "model-advisor";

	public ModelAdvisorConfiguration() throws ProjectConfigurationException {
		// Only a mappings file is given; the empty last argument stands for no options file.
		super(EAnalysisTool.MODEL_ADVISOR, MODEL_ADVISOR_FINDING_CATEGORY, CHECK_MAPPINGS_TSV, "");
	}

	protected String getDescription(String ruleId) {
		return getDescriptionFromPath(ruleId, DESCRIPTIONS_PATH);
	}
}
