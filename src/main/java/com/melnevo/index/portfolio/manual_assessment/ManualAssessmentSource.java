/*
 * Marks the source for manual assessment cells; it is typed as a visual assessment source, and its
 * cell type matches the one ManualAssessmentCellValue reports.
 */
package com.melnevo.index.portfolio.manual_assessment;

import com.melnevo.index.portfolio.EPortfolioCellType;
import com.melnevo.index.portfolio.visuals.IPortfolioVisualAssessmentSource;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Source to fetch data for a single manual assessment.
 */
@IndexValueClass(containedInBackup = true)
public record ManualAssessmentSource() implements IPortfolioVisualAssessmentSource {
	private static final long serialVersionUID = 1L;

	@Override
	public EPortfolioCellType cellType() {
		return EPortfolioCellType.MANUAL_ASSESSMENT;
	}
}
