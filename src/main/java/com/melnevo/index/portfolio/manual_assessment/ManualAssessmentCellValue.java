package com.melnevo.index.portfolio.manual_assessment;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.portfolio.EPortfolioCellType;
import com.melnevo.index.portfolio.ICellValue;

import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/**
 * A value for manual assessments of quality goals.
 *
 * @param manualAssessment manual assessment of quality goals
 */
@IndexValueClass
public record ManualAssessmentCellValue(
		@JsonProperty("manualAssessment") @Nullable QualityGoalManualAssessment manualAssessment
) implements ICellValue {
	/**
	 * Fixed serial version for stored values; the assessment itself may be null when none exists.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Must agree with ManualAssessmentSource.cellType so values pair with their source.
	 */
	@Override
	public EPortfolioCellType cellType() {
		return EPortfolioCellType.MANUAL_ASSESSMENT;
	}
}
