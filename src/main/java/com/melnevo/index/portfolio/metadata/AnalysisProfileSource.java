/*
 * Selects ANALYSIS_PROFILE cells as the data to extract; with no components, all instances are
 * equal and interchangeable.
 */
package com.melnevo.index.portfolio.metadata;

import com.melnevo.index.portfolio.EPortfolioCellType;
import com.melnevo.index.portfolio.IPortfolioCellSource;

import org.solmerio.lib.commons.test.IndexValueClass;

@IndexValueClass
public record AnalysisProfileSource() implements IPortfolioCellSource {
	private static final long serialVersionUID = 1L;

	@Override
	public EPortfolioCellType cellType() {
		return EPortfolioCellType.ANALYSIS_PROFILE;
	}
}
