package com.melnevo.index.portfolio.metrics.code;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.metrics.assessment.MetricAssessment;
import com.melnevo.index.portfolio.EPortfolioCellType;
import com.melnevo.index.portfolio.ICellValue;

import java.io.Serial;

import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/**
 * Cell value for a portfolio cell of type {@link EPortfolioCellType#CODE_METRIC}.
 * <p>
 * Besides the {@link MetricAssessment}, the cell holds the baseline value, the lines of code of the end snapshot
 * ({@link #sourceLinesOfCode()}) and of the baseline snapshot ({@link #baselineSourceLinesOfCode()}). These additional values are not
 * serialized to JSON.
 */
@IndexValueClass
public record CodeMetricCellValue(@JsonProperty MetricAssessment metricAssessment,
								  @JsonIgnore @Nullable Double baselineValue,
								  @JsonIgnore @Nullable Double sourceLinesOfCode,
								  @JsonIgnore @Nullable Double baselineSourceLinesOfCode) implements ICellValue {
	/**
	 * Changing the record components alters the Java serialized form; this version id must then
	 * change so older stored values are rejected instead of misread.
	 */
	@Serial
	private static final long serialVersionUID = 1L;

	/**
	 * Every instance reports CODE_METRIC, matching the cell type the class is documented for, so
	 * it is a fixed constant and not part of the record state.
	 */
	@Override
	public EPortfolioCellType cellType() {
		return EPortfolioCellType.CODE_METRIC;
	}

}
