/*
 * Describes one kind of data a portfolio can show, with the concrete class chosen from a "type"
 * JSON property whose names mirror EPortfolioCellType. PortfolioOverviewConfig uses sources as
 * LinkedHashMap keys in cellIdsBySource to group the cell ids of columns and visual channels.
 * Implementations therefore need equals and hashCode that treat equivalent sources as equal.
 * Without them, each column forms its own group, and the DATA_INCOMPLETE check compares sources by
 * identity.
 */
package com.melnevo.index.portfolio;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.melnevo.index.portfolio.code_quality_trend.CodeQualityTrendSource;
import com.melnevo.index.portfolio.manual_assessment.ManualAssessmentSource;
import com.melnevo.index.portfolio.metadata.AnalysisProfileSource;
import com.melnevo.index.portfolio.metadata.EntryNameSource;
import com.melnevo.index.portfolio.metadata.OrganizationPathSource;
import com.melnevo.index.portfolio.metadata.ProjectPropertySource;
import com.melnevo.index.portfolio.metadata.ProjectSource;
import com.melnevo.index.portfolio.metadata.ThresholdProfileSource;
import com.melnevo.index.portfolio.metrics.code.CodeMetricSource;
import com.melnevo.index.portfolio.quality_goal.QualityGoalSource;
import com.melnevo.index.portfolio.task_summary.TaskSummarySource;
import com.melnevo.index.portfolio.test_gap.TestGapSource;

import java.io.Serializable;

import org.solmerio.lib.commons.test.IndexValueClass;

/** Declares one type of data which the portfolio can display. */
@IndexValueClass(containedInBackup = true)
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({
		// A new source class must be registered here under its EPortfolioCellType name, or
		// serialized configurations that contain it cannot be deserialized.
		@JsonSubTypes.Type(name = "CODE_METRIC", value = CodeMetricSource.class),
		@JsonSubTypes.Type(name = "PROJECT", value = ProjectSource.class),
		@JsonSubTypes.Type(name = "ENTRY_NAME", value = EntryNameSource.class),
		@JsonSubTypes.Type(name = "ORGANIZATION_PATH", value = OrganizationPathSource.class),
		@JsonSubTypes.Type(name = "ANALYSIS_PROFILE", value = AnalysisProfileSource.class),
		@JsonSubTypes.Type(name = "THRESHOLD_PROFILE", value = ThresholdProfileSource.class),
		@JsonSubTypes.Type(name = "PROJECT_PROPERTY", value = ProjectPropertySource.class),
		@JsonSubTypes.Type(name = "MANUAL_ASSESSMENT", value = ManualAssessmentSource.class),
		@JsonSubTypes.Type(name = "QUALITY_GOAL", value = QualityGoalSource.class),
		@JsonSubTypes.Type(name = "TASK_SUMMARY", value = TaskSummarySource.class),
		@JsonSubTypes.Type(name = "TEST_GAP", value = TestGapSource.class),
		@JsonSubTypes.Type(name = "CODE_QUALITY_TREND", value = CodeQualityTrendSource.class)})
public interface IPortfolioCellSource extends Serializable {

	/** Returns the kind of portfolio cell source. */
	EPortfolioCellType cellType();
}
