package com.melnevo.index.quality_report.slides;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/** The kind of UI element used to edit a {@link SlideParameter}. */
@ExportToTypeScript
@IndexValueClass(containedInBackup = true)
public enum ESlideOptionType {

	/** A single line of text. */
	STRING,

	/** Several lines of text. */
	MULTILINE_STRING,

	/** A number giving a size. */
	SIZE,

	/** A color. */
	COLOR,

	/** A check box. */
	BOOLEAN,

	/** One constant of the field's enum type. */
	ONE_OF_ENUM_SELECTION,

	/** An uploaded image. */
	IMAGE_UPLOAD,

	/** The list of slide comments. */
	COMMENTS,

	/** A project, branch and path. */
	PROJECT_BRANCH_PATH,

	/** A project only. */
	PROJECT,

	/** Coverage sources (partitions) and cross-annotation projects of the test gap analysis. */
	PARTITION_SELECTOR,

	/** One finding, given by its id. */
	SINGLE_FINDING,

	/** A clone sibling of the selected finding. */
	CLONE_SIBLING,

	/** A range of lines of code. */
	CODE_RANGE,

	/** One or two numeric or assessment metrics. */
	NUMERIC_OR_ASSESSMENT_METRIC,

	/** One assessment metric. */
	ASSESSMENT_METRIC,

	/** Metrics shown in a trend chart, each with its color. */
	TREND_CHART_METRIC,

	/** The metric that colors a treemap, with its color. */
	COLOR_METRIC,

	/** The metric that gives the area of the treemap nodes. */
	AREA_METRIC,

	/** Outline depth, color and labels of a treemap. */
	TREEMAP_OUTLINE_OPTIONS,

	/** Metrics of the threshold profile. */
	THRESHOLD_PROFILE_METRIC,

	/** Overrides of metric assessments. */
	METRIC_OVERRIDE,

	/** Several options of the system quality overview. */
	MULTISELECT_SYSTEM_QUALITY_OVERVIEW,

	/** The task statuses to show. */
	TASK_STATUSES,

	/** The task tags to filter by. */
	TASK_TAGS,

	/** Tasks created before and/or after the baseline. */
	MULTISELECT_TASKS
}
