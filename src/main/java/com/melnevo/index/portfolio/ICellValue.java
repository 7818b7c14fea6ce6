/*
 * Marks the computed payload of a cell and lets Jackson pick the concrete class from a "cellType"
 * property in the JSON. The twelve registered subtype names match the twelve EPortfolioCellType
 * constants one for one. The same names are registered on IPortfolioCellSource and
 * IPortfolioOverviewColumn, so each kind of data has a source class, a column class and a value
 * class under one shared name. DataCell reports its own cell type by calling cellType() on the
 * value it wraps.
 */
package com.melnevo.index.portfolio;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.melnevo.index.portfolio.code_quality_trend.CodeQualityTrendCellValue;
import com.melnevo.index.portfolio.manual_assessment.ManualAssessmentCellValue;
import com.melnevo.index.portfolio.metadata.AnalysisProfileCellValue;
import com.melnevo.index.portfolio.metadata.EntryNameCellValue;
import com.melnevo.index.portfolio.metadata.OrganizationPathCellValue;
import com.melnevo.index.portfolio.metadata.ProjectCellValue;
import com.melnevo.index.portfolio.metadata.ProjectPropertyCellValue;
import com.melnevo.index.portfolio.metadata.ThresholdProfileCellValue;
import com.melnevo.index.portfolio.metrics.code.CodeMetricCellValue;
import com.melnevo.index.portfolio.quality_goal.QualityGoalCellValue;
import com.melnevo.index.portfolio.task_summary.TaskSummaryCellValue;
import com.melnevo.index.portfolio.test_gap.TestGapCellValue;

import java.io.Serializable;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Represents the computed value of a portfolio cell.
 */
@IndexValueClass
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "cellType")
@JsonSubTypes({
		// Adding a cell kind needs an entry here as well as an EPortfolioCellType constant.
		// Jackson cannot read an unregistered implementation back from JSON by its type name.
		@JsonSubTypes.Type(name = "CODE_METRIC", value = CodeMetricCellValue.class),
		@JsonSubTypes.Type(name = "PROJECT", value = ProjectCellValue.class),
		@JsonSubTypes.Type(name = "ENTRY_NAME", value = EntryNameCellValue.class),
		@JsonSubTypes.Type(name = "ORGANIZATION_PATH", value = OrganizationPathCellValue.class),
		@JsonSubTypes.Type(name = "ANALYSIS_PROFILE", value = AnalysisProfileCellValue.class),
		@JsonSubTypes.Type(name = "THRESHOLD_PROFILE", value = ThresholdProfileCellValue.class),
		@JsonSubTypes.Type(name = "PROJECT_PROPERTY", value = ProjectPropertyCellValue.class),
		@JsonSubTypes.Type(name = "MANUAL_ASSESSMENT", value = ManualAssessmentCellValue.class),
		@JsonSubTypes.Type(name = "QUALITY_GOAL", value = QualityGoalCellValue.class),
		@JsonSubTypes.Type(name = "TASK_SUMMARY", value = TaskSummaryCellValue.class),
		@JsonSubTypes.Type(name = "TEST_GAP", value = TestGapCellValue.class),
		@JsonSubTypes.Type(name = "CODE_QUALITY_TREND", value = CodeQualityTrendCellValue.class)})
public interface ICellValue extends Serializable {

	/** Returns the concrete type of the cell source that produced this value. */
	EPortfolioCellType cellType();
}
