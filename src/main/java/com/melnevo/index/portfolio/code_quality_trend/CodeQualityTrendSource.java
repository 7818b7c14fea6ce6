package com.melnevo.index.portfolio.code_quality_trend;

import com.melnevo.index.portfolio.EPortfolioCellType;
import com.melnevo.index.portfolio.IPortfolioCellSource;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Source for extracting data for plotting code quality trend diagrams.
 */
@IndexValueClass
public record CodeQualityTrendSource() implements IPortfolioCellSource {

	/**
	 * Fixed serial version; the record has no components, so every instance is equal.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Must agree with CodeQualityTrendCellValue.cellType so results are matched to this source.
	 */
	@Override
	public EPortfolioCellType cellType() {
		return EPortfolioCellType.CODE_QUALITY_TREND;
	}

}
