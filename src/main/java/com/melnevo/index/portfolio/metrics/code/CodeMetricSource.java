/*
 * Source for code metric cells, keyed only by metric name, usable as both the size source and the
 * assessment source of portfolio visuals.
 */
package com.melnevo.index.portfolio.metrics.code;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.portfolio.EPortfolioCellType;
import com.melnevo.index.portfolio.visuals.IPortfolioVisualAssessmentSource;
import com.melnevo.index.portfolio.visuals.IPortfolioVisualSizeSource;

import java.io.Serial;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Source linking to a code metric provided by its name.
 */
@IndexValueClass(containedInBackup = true)
public record CodeMetricSource(@JsonProperty String metricName)
		implements IPortfolioVisualSizeSource, IPortfolioVisualAssessmentSource {

	@Serial
	private static final long serialVersionUID = 1L;

	@Override
	public EPortfolioCellType cellType() {
		// This is the same cell type that CodeMetricCellValue reports, which ties this source to
		// those values.
		return EPortfolioCellType.CODE_METRIC;
	}

}
