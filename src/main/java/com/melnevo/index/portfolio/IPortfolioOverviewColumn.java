/*
 * Defines a column of the portfolio overview table as a UUID, a title, and the cell source that
 * supplies its data. A "type" JSON property selects the concrete column class, using the same
 * twelve names as sources and cell values. PortfolioOverviewConfig collects id() into the list of
 * requested cell ids and groups ids by source(). Two columns with equal sources therefore fall
 * into one group while keeping separate ids.
 */
package com.melnevo.index.portfolio;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.melnevo.index.portfolio.code_quality_trend.CodeQualityTrendColumn;
import com.melnevo.index.portfolio.manual_assessment.ManualAssessmentColumn;
import com.melnevo.index.portfolio.metadata.AnalysisProfileColumn;
import com.melnevo.index.portfolio.metadata.EntryNameColumn;
import com.melnevo.index.portfolio.metadata.OrganizationPathColumn;
import com.melnevo.index.portfolio.metadata.ProjectColumn;
import com.melnevo.index.portfolio.metadata.ProjectPropertyColumn;
import com.melnevo.index.portfolio.metadata.ThresholdProfileColumn;
import com.melnevo.index.portfolio.metrics.code.CodeMetricColumn;
import com.melnevo.index.portfolio.quality_goal.QualityGoalColumn;
import com.melnevo.index.portfolio.task_summary.TaskSummaryColumn;
import com.melnevo.index.portfolio.test_gap.TestGapColumn;

import java.io.Serializable;
import java.util.UUID;

import org.solmerio.lib.commons.test.IndexValueClass;

/** A column in the portfolio overview table. */
@IndexValueClass(containedInBackup = true)
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({
		// Names must stay stable, because they are written into serialized configurations;
		// renaming one makes existing JSON that uses the old name unreadable.
		@JsonSubTypes.Type(name = "CODE_METRIC", value = CodeMetricColumn.class),
		@JsonSubTypes.Type(name = "PROJECT", value = ProjectColumn.class),
		@JsonSubTypes.Type(name = "ENTRY_NAME", value = EntryNameColumn.class),
		@JsonSubTypes.Type(name = "ORGANIZATION_PATH", value = OrganizationPathColumn.class),
		@JsonSubTypes.Type(name = "ANALYSIS_PROFILE", value = AnalysisProfileColumn.class),
		@JsonSubTypes.Type(name = "THRESHOLD_PROFILE", value = ThresholdProfileColumn.class),
		@JsonSubTypes.Type(name = "PROJECT_PROPERTY", value = ProjectPropertyColumn.class),
		@JsonSubTypes.Type(name = "MANUAL_ASSESSMENT", value = ManualAssessmentColumn.class),
		@JsonSubTypes.Type(name = "QUALITY_GOAL", value = QualityGoalColumn.class),
		@JsonSubTypes.Type(name = "TASK_SUMMARY", value = TaskSummaryColumn.class),
		@JsonSubTypes.Type(name = "TEST_GAP", value = TestGapColumn.class),
		@JsonSubTypes.Type(name = "CODE_QUALITY_TREND", value = CodeQualityTrendColumn.class)})
public interface IPortfolioOverviewColumn extends Serializable {

	/** The ID of the column. */
	UUID id();

	/** The title of the column. */
	String title();

	/** The {@link IPortfolioCellSource} that provides the cell's data. */
	IPortfolioCellSource source();

}
