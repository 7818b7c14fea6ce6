package com.melnevo.index.portfolio.visuals;

import com.melnevo.index.portfolio.IPortfolioCellSource;

/** A cell source whose assessments can color a {@link TreemapVisual} or divide a {@link PieChartVisual}. */
public interface IPortfolioVisualAssessmentSource extends IPortfolioCellSource {
	// marker for the sources an assessment channel accepts
}
