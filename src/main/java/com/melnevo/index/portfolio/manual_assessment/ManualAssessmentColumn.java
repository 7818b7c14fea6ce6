/*
 * Declares a portfolio column, with an id and a title, whose cells hold manual assessments fetched
 * through ManualAssessmentSource.
 */
package com.melnevo.index.portfolio.manual_assessment;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.portfolio.IPortfolioOverviewColumn;

import java.util.UUID;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Column for manual assessments of quality goals.
 */
@IndexValueClass(containedInBackup = true)
public record ManualAssessmentColumn(
		@JsonProperty("id") UUID id,
		@JsonProperty("title") String title
) implements IPortfolioOverviewColumn {
	private static final long serialVersionUID = 1L;

	@Override
	public ManualAssessmentSource source() {
		// The column passes no settings on, so every column of this kind yields an equal source
		// with no components.
		return new ManualAssessmentSource();
	}
}
