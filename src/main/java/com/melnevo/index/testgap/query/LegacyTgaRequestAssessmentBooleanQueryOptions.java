package com.melnevo.index.testgap.query;

import com.melnevo.index.testgap.assessment.ETgaAssessmentType;

import io.swagger.v3.oas.annotations.Parameter;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.QueryParam;

/** The assessment query parameters of older API versions, which select the assessment by two flags. */
public final class LegacyTgaRequestAssessmentBooleanQueryOptions {

	/** Whether only execution is assessed. */
	@QueryParam(TgaRequestFilterOptionsBase.EXECUTION_ONLY_PARAMETER_NAME)
	@DefaultValue("false")
	@Parameter(description = TgaServiceDoc.EXECUTION_ONLY_PARAMETER_DOC)
	private boolean executionOnly;

	/** Whether only the churn is assessed. */
	@QueryParam(TgaRequestFilterOptionsBase.CHURN_PARAMETER_NAME)
	@DefaultValue("false")
	@Parameter(description = TgaServiceDoc.CHURN_PARAMETER_DOC)
	private boolean churn;

	/** Returns the assessment the flags select; execution-only takes precedence over churn. */
	public TgaRequestAssessmentQueryOption toTgaRequestAssessmentQueryOption() {
		if (executionOnly) {
			return new TgaRequestAssessmentQueryOption(ETgaAssessmentType.EXECUTION_ONLY);
		}
		if (churn) {
			return new TgaRequestAssessmentQueryOption(ETgaAssessmentType.CHURN);
		}
		return new TgaRequestAssessmentQueryOption(ETgaAssessmentType.TEST_GAP);
	}
}
