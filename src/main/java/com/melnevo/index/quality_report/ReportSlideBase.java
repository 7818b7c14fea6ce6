/*
 * Models one report slide as an abstract base that holds the slide's typed parameters, callouts,
 * optional ID and a type name string. When reading JSON, Jackson picks the concrete subclass from
 * the existing "typeId" property using the subtype table. The constructor fills typeId from the
 * abstract getSlideType, so each subclass defines its type and the JSON discriminator at the same
 * time. The draft and hidden flags are stored in the parameters object, so slideParameters must be
 * set before those setters or reset are used. updateDefaultProjectBranchPath walks the slide
 * type's parameter descriptors and uses reflection to replace project paths that point at the old
 * default project.
 */
package com.melnevo.index.quality_report;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.melnevo.index.quality_report.slides.AssessmentTrendChartSlide;
import com.melnevo.index.quality_report.slides.EReportSlide;
import com.melnevo.index.quality_report.slides.ESlideOptionType;
import com.melnevo.index.quality_report.slides.FindingDetailSlide;
import com.melnevo.index.quality_report.slides.ImageSlide;
import com.melnevo.index.quality_report.slides.MarkdownSlide;
import com.melnevo.index.quality_report.slides.MetricBarChartSlide;
import com.melnevo.index.quality_report.slides.MetricTreemapSlide;
import com.melnevo.index.quality_report.slides.MetricTrendChartSlide;
import com.melnevo.index.quality_report.slides.ProjectBranchPath;
import com.melnevo.index.quality_report.slides.SectionTitleSlide;
import com.melnevo.index.quality_report.slides.SlideParametersBase;
import com.melnevo.index.quality_report.slides.SystemQualityOverviewSlide;
import com.melnevo.index.quality_report.slides.TaskDetailSlide;
import com.melnevo.index.quality_report.slides.TasksSlide;
import com.melnevo.index.quality_report.slides.TestGapTreemapSlide;
import com.melnevo.index.quality_report.slides.TitleSlide;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.reflect.ReflectionUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/**
 * Represents a single slide. Stores the ID of its selected type, its parameters and its callouts.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "typeId")
@JsonSubTypes({
		// Each name here has to equal the EReportSlide constant name that the subclass's
		// getSlideType returns, because that name is what the constructor writes into typeId and
		// what Jackson reads back to choose the class.
		@JsonSubTypes.Type(value = TitleSlide.class, name = "TITLE"),
		@JsonSubTypes.Type(value = TasksSlide.class, name = "TASKS"),
		@JsonSubTypes.Type(value = SystemQualityOverviewSlide.class, name = "SYSTEM_QUALITY_OVERVIEW"),
		@JsonSubTypes.Type(value = FindingDetailSlide.class, name = "FINDING_DETAIL"),
		@JsonSubTypes.Type(value = ImageSlide.class, name = "IMAGE"),
		@JsonSubTypes.Type(value = TestGapTreemapSlide.class, name = "TEST_GAP_TREEMAP"),
		@JsonSubTypes.Type(value = SectionTitleSlide.class, name = "SECTION_TITLE"),
		@JsonSubTypes.Type(value = MarkdownSlide.class, name = "MARKDOWN"),
		@JsonSubTypes.Type(value = TaskDetailSlide.class, name = "TASK_DETAIL"),
		@JsonSubTypes.Type(value = MetricBarChartSlide.class, name = "METRIC_ASSESSMENT"),
		@JsonSubTypes.Type(value = MetricTrendChartSlide.class, name = "METRIC_TREND"),
		@JsonSubTypes.Type(value = AssessmentTrendChartSlide.class, name = "ASSESSMENT_TREND"),
		@JsonSubTypes.Type(value = MetricTreemapSlide.class, name = "METRIC_TREEMAP")
})
@IndexValueClass(containedInBackup = true)
@SuppressWarnings("javadoc")
public abstract class ReportSlideBase<T extends SlideParametersBase,
		S extends SlideRenderDataBase> implements Serializable {

	// Used only to log reflective access failures in updateDefaultProjectBranchPath.
	private static final Logger LOGGER = LogManager.getLogger();

	private static final long serialVersionUID = 1L;

	// Type discriminator taken from getSlideType().name() in the constructor; the class has no
	// setter for it.
	@JsonProperty
	private String typeId;

	/** The parameters for the slide. */
	@JsonProperty
	private T slideParameters;

	// Starts as an empty list. getCallouts returns this same instance, so callers edit it in
	// place, and setCallouts replaces it entirely.
	@JsonProperty
	private List<SlideCallout> callouts = new ArrayList<>();

	// Stays null until setId is called, which is why getId is marked nullable.
	@JsonProperty
	private String id;

	public abstract EReportSlide getSlideType();

	/** Initializes the type ID from the slide type. */
	public ReportSlideBase() {
		// Calls the abstract getSlideType before the subclass's own fields are initialized, so
		// implementations must return their type without reading instance state.
		this.typeId = getSlideType().name();
	}

	public String getTypeId() {
		return typeId;
	}

	public void setId(String id) {
		this.id = id;
	}

	public T getSlideParameters() {
		return slideParameters;
	}

	public void setSlideParameters(T slideParameters) {
		this.slideParameters = slideParameters;
	}

	public List<SlideCallout> getCallouts() {
		return callouts;
	}

	public void setCallouts(List<SlideCallout> callouts) {
		this.callouts = callouts;
	}

	/**
	 * Resets the slide. If the base settings changed, the slide is marked as draft and user overwrites are reset.
	 *
	 * @param report              The quality report parameters.
	 * @param baseSettingsChanged Whether the base settings changed.
	 */
	@SuppressWarnings("unused")
	public void reset(QualityReportParameters report, boolean baseSettingsChanged) {
		// Only a change in base settings marks the slide as draft and triggers the subclass hook;
		// the report argument is not used here.
		if (baseSettingsChanged) {
			setIsDraft(true);
			resetUserOverwrites();
		}
	}

	/**
	 * Can be overridden to reset user overwrites for this slide, this method will only be called if the base report settings were changed.
	 */
	protected void resetUserOverwrites() {
	}

	/** Sets the project and branch path for this slide */
	public abstract void setProjectBranchPath(ProjectBranchPath projectBranchPath);

	public void setIsDraft(boolean isDraft) {
		// Delegates to the parameters object, so calling this before slideParameters is set throws
		// NullPointerException.
		slideParameters.setSlideIsDraft(isDraft);
	}

	public void setIsHidden(boolean isHidden) {
		slideParameters.setSlideIsHidden(isHidden);
	}

	public @Nullable String getId() {
		return id;
	}

	/**
	 * Replaces all project/branch paths matching the default project setting with the new default settings in this
	 * slide.
	 */
	public void updateDefaultProjectBranchPath(ProjectBranchPath oldDefaultSettings,
											   ProjectBranchPath newDefaultSettings) {
		// Equal old and new settings cannot change any field, so the reflection pass is skipped.
		if (oldDefaultSettings.equals(newDefaultSettings)) {
			return;
		}
		T slideParameters = getSlideParameters();
		// Only the descriptors of this slide type are visited, and each descriptor name must match
		// a field name in the parameters class.
		for (EReportSlide.SlideParameterDescriptor descriptor : getSlideType().parameterDescriptors) {
			if (descriptor.type() != ESlideOptionType.PROJECT_BRANCH_PATH
					&& descriptor.type() != ESlideOptionType.PROJECT) {
				continue;
			}

			Field parameterField = ReflectionUtils.getField(slideParameters.getClass(), descriptor.name());
			parameterField.setAccessible(true);
			try {
				// Both PROJECT and PROJECT_BRANCH_PATH fields are read as ProjectBranchPath. The
				// match uses the project ID only, so for an old default of projA/main, a field
				// holding projA/feature is also replaced by the whole new default path, branch
				// included.
				ProjectBranchPath oldSetting = (ProjectBranchPath) parameterField.get(slideParameters);
				if (oldDefaultSettings.getProjectId().equals(oldSetting.getProjectId())) {
					parameterField.set(slideParameters, newDefaultSettings);
				}
			} catch (IllegalAccessException e) {
				// The error is logged and the loop moves on to the next descriptor, so one failing
				// field does not stop the others from being updated.
				LOGGER.error("Error trying to apply new default project for parameter " + descriptor.type(), e);
			}
		}


	}
}
