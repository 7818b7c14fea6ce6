package com.melnevo.index.portfolio.test_gap;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.portfolio.EPortfolioCellType;
import com.melnevo.index.portfolio.ICellValue;
import com.melnevo.index.testgap.TgaSummary;

import java.io.Serial;

import org.solmerio.lib.commons.test.IndexValueClass;

/** Value of a test gap cell, i.e., the result for one project for one aggregation in the test gap cell. */
@IndexValueClass
public record TestGapCellValue(
		/** The test gap assessment summary result for the time range. */
		@JsonProperty TgaSummary tgaSummary) implements ICellValue {

	/**
	 * Bump when components change, since values of this class are stored in serialized form.
	 */
	@Serial
	private static final long serialVersionUID = 1;

	@Override
	public EPortfolioCellType cellType() {
		// Must match the cell type reported by TestGapSource, so that values and their source
		// agree.
		return EPortfolioCellType.TEST_GAP;
	}
}
