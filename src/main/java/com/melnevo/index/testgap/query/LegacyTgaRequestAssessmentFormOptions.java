/*
 * Maps the two legacy boolean form flags onto a single assessment type.
 */
package com.melnevo.index.testgap.query;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.testgap.assessment.ETgaAssessmentType;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.FormParam;

/** Legacy support for the previous query option. */
public final class LegacyTgaRequestAssessmentFormOptions {

	@JsonProperty
	@FormParam("execution-only")
	@DefaultValue("false")
	private boolean executionOnly;

	@JsonProperty
	@FormParam("churn")
	@DefaultValue("false")
	private boolean churn;

	@JsonCreator
	public LegacyTgaRequestAssessmentFormOptions() {
		// selected by Jackson
	}

	public TgaRequestAssessmentQueryOption toTgaRequestAssessmentQueryOption() {
		ETgaAssessmentType assessmentType;
		// executionOnly is checked first, so it wins when both flags are true; with both at their
		// default of false the result is TEST_GAP.
		if (executionOnly) {
			assessmentType = ETgaAssessmentType.EXECUTION_ONLY;
		} else if (churn) {
			assessmentType = ETgaAssessmentType.CHURN;
		} else {
			assessmentType = ETgaAssessmentType.TEST_GAP;
		}
		return new TgaRequestAssessmentQueryOption(assessmentType);
	}
}
