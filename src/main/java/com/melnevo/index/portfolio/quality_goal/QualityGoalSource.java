/*
 * Source for quality goal cells, identified only by whether the assessment is shown, so record
 * equality makes all sources with the same flag equal.
 */
package com.melnevo.index.portfolio.quality_goal;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.portfolio.EPortfolioCellType;
import com.melnevo.index.portfolio.IPortfolioCellSource;

import java.io.Serial;

import org.solmerio.lib.commons.test.IndexValueClass;

@IndexValueClass
public record QualityGoalSource(@JsonProperty boolean showAssessment) implements IPortfolioCellSource {

	@Serial
	private static final long serialVersionUID = 1L;

	@Override
	public EPortfolioCellType cellType() {
		return EPortfolioCellType.QUALITY_GOAL;
	}

}
