/*
 * Record holding a quality goal cell's result: the goal plus an optional assessment, optional
 * finding counts at start and end, and an optional finding delta; only the goal is not marked
 * nullable, and every component is serialized to JSON.
 */
package com.melnevo.index.portfolio.quality_goal;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.findings.calculation.FindingDeltaCount;
import com.melnevo.index.portfolio.EPortfolioCellType;
import com.melnevo.index.portfolio.EQualityGoal;
import com.melnevo.index.portfolio.EQualityGoalAssessment;
import com.melnevo.index.portfolio.ICellValue;

import java.io.Serial;

import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/**
 * Cell value for {@link EPortfolioCellType#QUALITY_GOAL} cells.
 */
@IndexValueClass
public record QualityGoalCellValue(@JsonProperty EQualityGoal qualityGoal,
								   @JsonProperty @Nullable EQualityGoalAssessment assessment,
								   @JsonProperty @Nullable Long nonCompliantFindingsCount,
								   @JsonProperty @Nullable Integer numberOfStartFindings,
								   @JsonProperty @Nullable Integer numberOfEndFindings,
								   @JsonProperty @Nullable FindingDeltaCount findingDeltaCount) implements
		ICellValue {

	@Serial
	private static final long serialVersionUID = 1L;

	@Override
	public EPortfolioCellType cellType() {
		// This matches the cell type reported by QualityGoalSource, pairing these values with that
		// source.
		return EPortfolioCellType.QUALITY_GOAL;
	}

}
