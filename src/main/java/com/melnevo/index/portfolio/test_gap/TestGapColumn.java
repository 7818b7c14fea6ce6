package com.melnevo.index.portfolio.test_gap;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.portfolio.IPortfolioOverviewColumn;
import com.melnevo.index.testgap.assessment.ETgaAssessmentType;

import java.io.Serial;
import java.util.UUID;

import org.solmerio.lib.commons.test.IndexValueClass;

/** Column configuration for a test gap cell (in the portfolio overview & drill-down, NOT the melnevo-test-gap API). */
@IndexValueClass(containedInBackup = true)
public record TestGapColumn(
		/** The id of the column. */
		@JsonProperty UUID id,

		/** The title of the column. */
		@JsonProperty String title,

		/** The assessment type for the test gap cell. */
		@JsonProperty ETgaAssessmentType assessmentType,

		/** Whether unchanged methods should be filtered out. */
		@JsonProperty boolean hideUnchangedMethods) implements IPortfolioOverviewColumn {

	/**
	 * Bump when components change, since column configurations are kept in stored data and in
	 * backups.
	 */
	@Serial
	private static final long serialVersionUID = 1;

	@Override
	public TestGapSource source() {
		// The source carries only the settings that affect the computed value; the id and title
		// stay on the column.
		return new TestGapSource(assessmentType, hideUnchangedMethods);
	}
}
