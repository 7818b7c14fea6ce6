package com.melnevo.index.portfolio.code_quality_trend;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.portfolio.EPortfolioCellType;
import com.melnevo.index.portfolio.ICellValue;

import java.util.List;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Visual value for code quality trends.
 */
@IndexValueClass
public record CodeQualityTrendCellValue(
		@JsonProperty("samples") List<CodeQualityTrendSample> samples
) implements ICellValue {

	/**
	 * Fixed serial version for stored trend values; changing it makes previously serialized values
	 * unreadable.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The maximum amount of samples that can be plotted into metric cells.
	 */
	public static final int MAX_SAMPLES = 60;

	/**
	 * Must match the cell type returned by CodeQualityTrendSource so values and their source pair
	 * up.
	 */
	@Override
	public EPortfolioCellType cellType() {
		return EPortfolioCellType.CODE_QUALITY_TREND;
	}
}
