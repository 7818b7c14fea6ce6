/*
 * Abstract parameter holder shared by every slide type, registered with Jackson under a name per
 * subclass. There are thirteen subclasses, and the registered names do not always match the class
 * names: MetricBarChartSlideParameters is "METRIC_ASSESSMENT". Changing a name string means JSON
 * stored under the old typeId can no longer be resolved. The base keeps draft and hidden flags,
 * and each subclass must report the projects it points at.
 */
package com.melnevo.index.quality_report.slides;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serial;
import java.io.Serializable;
import java.util.List;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Base class of all slide parameters. The "typeId" property selects the concrete subclass on deserialization.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "typeId")
@JsonSubTypes({@JsonSubTypes.Type(value = TitleSlide.TitleSlideParameters.class, name = "TITLE"),
		@JsonSubTypes.Type(value = TasksSlide.TasksSlideParameters.class, name = "TASKS"),
		@JsonSubTypes.Type(value = SystemQualityOverviewSlide.SystemQualityOverviewSlideParameters.class, name = "SYSTEM_QUALITY_OVERVIEW"),
		@JsonSubTypes.Type(value = FindingDetailSlide.FindingDetailSlideParameters.class, name = "FINDING_DETAIL"),
		@JsonSubTypes.Type(value = ImageSlide.ImageSlideParameters.class, name = "IMAGE"),
		@JsonSubTypes.Type(value = TestGapTreemapSlide.TestGapTreemapSlideParameters.class, name = "TEST_GAP_TREEMAP"),
		@JsonSubTypes.Type(value = SectionTitleSlide.SectionTitleSlideParameters.class, name = "SECTION_TITLE"),
		@JsonSubTypes.Type(value = MarkdownSlide.MarkdownSlideParameters.class, name = "MARKDOWN"),
		@JsonSubTypes.Type(value = TaskDetailSlide.TaskDetailSlideParameters.class, name = "TASK_DETAIL"),
		@JsonSubTypes.Type(value = MetricBarChartSlide.MetricBarChartSlideParameters.class, name = "METRIC_ASSESSMENT"),
		@JsonSubTypes.Type(value = MetricTrendChartSlide.MetricTrendChartSlideParameters.class, name = "METRIC_TREND"),
		@JsonSubTypes.Type(value = AssessmentTrendChartSlide.AssessmentTrendChartSlideParameters.class, name = "ASSESSMENT_TREND"),
		@JsonSubTypes.Type(value = MetricTreemapSlide.MetricTreemapSlideParameters.class, name = "METRIC_TREEMAP")})
@IndexValueClass(containedInBackup = true)
public abstract class SlideParametersBase implements Serializable {

	@Serial
	private static final long serialVersionUID = 1L;

	// Primitive flag, so it is false unless the JSON or a setter sets it.
	@JsonProperty
	private boolean slideIsDraft;

	// Also defaults to false; it has its own setter, independent of the draft flag.
	@JsonProperty
	private boolean slideIsHidden;

	public void setSlideIsDraft(boolean slideIsDraft) {
		this.slideIsDraft = slideIsDraft;
	}

	public boolean slideIsDraft() {
		return slideIsDraft;
	}

	public void setSlideIsHidden(boolean slideIsHidden) {
		this.slideIsHidden = slideIsHidden;
	}

	public boolean slideIsHidden() {
		return slideIsHidden;
	}

	// Subclasses return an empty list when no project is set; for example,
	// TaskDetailSlideParameters returns either an empty list or a single id.
	public abstract List<PublicProjectId> getReferencedProjects();
}
