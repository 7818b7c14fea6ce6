/*
 * Record for an overview column showing a quality goal; its source carries only the assessment
 * flag and no goal or metric name.
 */
package com.melnevo.index.portfolio.quality_goal;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.portfolio.IPortfolioOverviewColumn;

import java.io.Serial;
import java.util.UUID;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * A column for displaying a quality goal.
 */
@IndexValueClass(containedInBackup = true)
public record QualityGoalColumn(@JsonProperty UUID id, @JsonProperty String title, @JsonProperty boolean showAssessment) implements IPortfolioOverviewColumn {

	@Serial
	private static final long serialVersionUID = 1L;

	@Override
	public QualityGoalSource source() {
		// Columns that differ only in id or title yield equal sources.
		return new QualityGoalSource(showAssessment);
	}

}
