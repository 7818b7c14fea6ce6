package com.melnevo.index.portfolio.metadata;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.portfolio.EPortfolioCellType;
import com.melnevo.index.portfolio.ICellValue;

import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/**
 * A portfolio cell displaying the analysis profile of a project at a specific commit.
 * @param displayValue A user-facing string representation
 * @param version the analysis profile version, may be null
 */
@IndexValueClass
public record AnalysisProfileCellValue(
		@JsonProperty("displayValue") String displayValue,
		@JsonProperty("version") @Nullable Integer version
) implements ICellValue {
	/**
	 * Fixed serial version; version is nullable while displayValue is always expected to be
	 * present.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Must agree with AnalysisProfileSource.cellType so values pair with their source.
	 */
	@Override
	public EPortfolioCellType cellType() {
		return EPortfolioCellType.ANALYSIS_PROFILE;
	}
}
