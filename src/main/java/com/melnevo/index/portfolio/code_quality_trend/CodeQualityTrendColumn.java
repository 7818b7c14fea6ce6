/*
 * Declares a portfolio column, with an id and a title, whose cells come from the code quality
 * trend source.
 */
package com.melnevo.index.portfolio.code_quality_trend;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.portfolio.IPortfolioOverviewColumn;

import java.util.UUID;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Visual column for plotting code quality trends.
 */
@IndexValueClass(containedInBackup = true)
public record CodeQualityTrendColumn(
		@JsonProperty("id") UUID id,
		@JsonProperty("title") String title
) implements IPortfolioOverviewColumn {
	private static final long serialVersionUID = 1L;

	@Override
	public CodeQualityTrendSource source() {
		// Builds a new source on each call; having no components, every instance equals every
		// other.
		return new CodeQualityTrendSource();
	}
}
