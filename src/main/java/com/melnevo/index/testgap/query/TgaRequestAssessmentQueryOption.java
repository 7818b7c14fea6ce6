package com.melnevo.index.testgap.query;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.testgap.assessment.ETgaAssessmentType;

import io.swagger.v3.oas.annotations.Parameter;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.QueryParam;

/** Query parameter selecting the {@link ETgaAssessmentType} of a test gap request. */
public class TgaRequestAssessmentQueryOption {

	/** The assessment type. */
	@JsonProperty("assessmentType")
	@QueryParam("assessment-type")
	@DefaultValue("TEST_GAP")
	@Parameter(description = "How methods are assessed: TEST_GAP (tested or test gap), EXECUTION_ONLY (executed or not) or CHURN (unchanged, added or changed).")
	private ETgaAssessmentType assessmentType = ETgaAssessmentType.TEST_GAP;

	/** Constructor for JAX-RS and Jackson. */
	@JsonCreator
	public TgaRequestAssessmentQueryOption() {
		// filled by JAX-RS or Jackson
	}

	/** Constructor. */
	public TgaRequestAssessmentQueryOption(ETgaAssessmentType assessmentType) {
		this.assessmentType = assessmentType;
	}

	/** Returns the assessment type. */
	public ETgaAssessmentType getAssessmentType() {
		return assessmentType;
	}
}
