/*
 * Registers every slide kind of a quality report: each constant ties a slide class to its
 * parameter class, a display name and a preview image path. When each constant is built, its
 * parameter class is scanned by reflection for @SlideParameter fields, which produces an
 * unmodifiable list of descriptors for the input controls; a duplicate field name aborts
 * initialization of the whole enum. createSlide instantiates the slide class reflectively and
 * fills in the id, the parameters and the optional callouts.
 */
package com.melnevo.index.quality_report.slides;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.quality_report.ReportSlideBase;
import com.melnevo.index.quality_report.SlideCallouts;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.reflect.ReflectionUtils;
import org.jspecify.annotations.Nullable;

@ExportToTypeScript
public enum EReportSlide {
	TITLE(TitleSlide.class, TitleSlide.TitleSlideParameters.class, "Title", "title-slide.png"),
	SECTION_TITLE(SectionTitleSlide.class, SectionTitleSlide.SectionTitleSlideParameters.class, "Section Title",
			"section-title-slide.png"),
	METRIC_ASSESSMENT(MetricBarChartSlide.class, MetricBarChartSlide.MetricBarChartSlideParameters.class,
			"Metric Bar Chart",
			"metric-bar-chart-slide.png"),
	SYSTEM_QUALITY_OVERVIEW(SystemQualityOverviewSlide.class,
			SystemQualityOverviewSlide.SystemQualityOverviewSlideParameters.class, "System Quality Overview",
			"system-quality-overview-slide.png"),
	FINDING_DETAIL(FindingDetailSlide.class, FindingDetailSlide.FindingDetailSlideParameters.class, "Finding Detail",
			"findings-detail-slide.png"),
	METRIC_TREND(MetricTrendChartSlide.class, MetricTrendChartSlide.MetricTrendChartSlideParameters.class,
			"Metric Trend Chart",
			"metric-trend-chart-slide.png"),
	ASSESSMENT_TREND(AssessmentTrendChartSlide.class,
			AssessmentTrendChartSlide.AssessmentTrendChartSlideParameters.class, "Assessment Trend Chart",
			"assessment-trend-chart-slide.png"),
	METRIC_TREEMAP(MetricTreemapSlide.class, MetricTreemapSlide.MetricTreemapSlideParameters.class, "Metric Treemap",
			"metric-treemap-slide.png"),
	TEST_GAP_TREEMAP(TestGapTreemapSlide.class, TestGapTreemapSlide.TestGapTreemapSlideParameters.class,
			"Test Gap Treemap",
			"test-gap-treemap-slide.png"),
	TASK_DETAIL(TaskDetailSlide.class, TaskDetailSlide.TaskDetailSlideParameters.class, "Task Detail",
			"task-detail-slide.png"),
	TASKS(TasksSlide.class, TasksSlide.TasksSlideParameters.class, "Quality Tasks", "tasks-slide.png"),
	IMAGE(ImageSlide.class, ImageSlide.ImageSlideParameters.class, "Image", "image-slide.png"),
	MARKDOWN(MarkdownSlide.class, MarkdownSlide.MarkdownSlideParameters.class, "Markdown", "custom-slide.png");

	public final Class<? extends ReportSlideBase> slideClass;
	/**
	 * Must stay a compile-time constant: Java lets an enum constructor read a static field only if
	 * it is a constant variable, and the constructor below prefixes every preview file name with
	 * it.
	 */
	private static final String REPORTS_SLIDE_PREVIEWS_FOLDER = "images/reports/slide-previews/";
	public final String userVisibleName;
	public final String previewImageFileName;
	public final UnmodifiableList<SlideParameterDescriptor> parameterDescriptors;

	EReportSlide(Class<? extends ReportSlideBase> slideClass, Class<? extends SlideParametersBase> slideParameterClass,
				 String userVisibleName, String previewImageFileName) {
		this.slideClass = slideClass;
		this.userVisibleName = userVisibleName;
		// For example, TITLE gets "images/reports/slide-previews/title-slide.png".
		this.previewImageFileName = REPORTS_SLIDE_PREVIEWS_FOLDER + previewImageFileName;

		// Runs once per constant during enum initialization, so an exception from the scan
		// surfaces as ExceptionInInitializerError and the enum becomes unusable.
		this.parameterDescriptors = collectAnnotatedParameters(slideParameterClass);
	}

	/**
	 * Creates a slide of this type with the given id, parameters and callouts (none if <code>null</code>).
	 */
	@SuppressWarnings("unchecked")
	public ReportSlideBase createSlide(String id, SlideParametersBase parameters, @Nullable SlideCallouts callouts) {
		ReportSlideBase slide;
		try {
			// Needs a no-argument constructor on the slide class; if it is missing or can't be
			// invoked, the reflective exception is wrapped in an IllegalStateException that names
			// the constant, e.g. "Cannot create slide of type IMAGE".
			slide = slideClass.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Cannot create slide of type " + name(), e);
		}
		slide.setId(id);
		slide.setSlideParameters(parameters);
		if (callouts != null) {
			// Copies the callouts into a new ArrayList so the slide holds its own list; with null
			// callouts, setCallouts is not called at all.
			slide.setCallouts(new ArrayList<>(callouts.callouts()));
		}
		return slide;
	}

	private static UnmodifiableList<SlideParameterDescriptor> collectAnnotatedParameters(Class<?> parametersClass) {
		List<SlideParameterDescriptor> descriptors = new ArrayList<>();
		Set<String> seenParameterNames = new HashSet<>();
		ReflectionUtils.getAllFields(parametersClass).forEach(field -> {
			SlideParameter annotation = field.getAnnotation(SlideParameter.class);
			if (annotation == null) {
				return;
			}
			// Set.add returns false for a name already seen, so two annotated fields with the same
			// name reject the parameter class instead of yielding two descriptors.
			if (!seenParameterNames.add(field.getName())) {
				throw new UnsupportedOperationException("Field " + field.getName() +
						" is already present for parameter class " + parametersClass.getSimpleName());
			}

			// Descriptors keep the order in which getAllFields reports the fields, and the Java
			// field name becomes the descriptor name.
			descriptors.add(
					new SlideParameterDescriptor(field.getName(), annotation.formattedName(), annotation.type(),
							annotation.inputHint()));
		});
		return CollectionUtils.asUnmodifiable(descriptors);
	}

	/**
	 * Describes UI elements for slide parameters
	 *
	 * @param name          name of the attribute in Java.
	 * @param formattedName formatted name of the parameter.
	 * @param type          type of the parameter.
	 * @param inputHint     optional description of the parameter what kind of input the user can/should enter.
	 */
	@ExportToTypeScript
	public record SlideParameterDescriptor(
			@JsonProperty String name,
			@JsonProperty String formattedName,
			@JsonProperty ESlideOptionType type,
			@JsonProperty String inputHint
	) {

		@JsonProperty
		@Override
		public String name() {
			return name;
		}

		@JsonProperty
		@Override
		public String formattedName() {
			return formattedName;
		}

		@JsonProperty
		@Override
		public ESlideOptionType type() {
			return type;
		}

		@JsonProperty
		@Override
		public String inputHint() {
			return inputHint;
		}
	}
}
