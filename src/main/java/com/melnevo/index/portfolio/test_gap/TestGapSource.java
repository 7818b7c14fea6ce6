/*
 * Holds the assessment type and the hide-unchanged-methods flag that a TestGapColumn copies into
 * its source, and reports the TEST_GAP cell type for them.
 */
package com.melnevo.index.portfolio.test_gap;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.portfolio.EPortfolioCellType;
import com.melnevo.index.portfolio.IPortfolioCellSource;
import com.melnevo.index.testgap.assessment.ETgaAssessmentType;

import java.io.Serial;

import org.solmerio.lib.commons.test.IndexValueClass;

/** The {@link IPortfolioCellSource} for a {@link TestGapColumn}. */
@IndexValueClass
public record TestGapSource(
		@JsonProperty ETgaAssessmentType assessmentType,
		@JsonProperty boolean hideUnchangedMethods) implements IPortfolioCellSource {

	@Serial
	private static final long serialVersionUID = 1;

	/**
	 * The same type that TestGapCellValue reports, so a source and the values it produces agree.
	 */
	@Override
	public EPortfolioCellType cellType() {
		return EPortfolioCellType.TEST_GAP;
	}
}
