/*
 * Describes the title slide of a report. TitleSlideParameters holds the title, the subtitles and
 * two image ids; both image ids start at default resource paths. TitleSlideResult carries the
 * resolved image URLs for rendering. A reset overwrites the title with the report's name. The
 * slide references no project and ignores project paths, and it reports both image ids through
 * IImageUsingSlide. The placeholder enum lists tokens such as "{start_date}", which its toString
 * returns.
 */
package com.melnevo.index.quality_report.slides;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.quality_report.QualityReportParameters;
import com.melnevo.index.quality_report.ReportSlideBase;
import com.melnevo.index.quality_report.SlideRenderDataBase;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Contains general information on the report.
 */
@IndexValueClass(containedInBackup = true)
public class TitleSlide extends
		ReportSlideBase<TitleSlide.TitleSlideParameters, TitleSlide.TitleSlideResult> implements IImageUsingSlide {

	private static final long serialVersionUID = 1L;

	public TitleSlide() {
	}

	/**
	 * Builds a complete slide in one step: sets the id, creates new parameters holding the title
	 * and the single subTitle string as subtitles, then attaches them to the slide.
	 */
	public TitleSlide(String id, String title, String subTitle) {
		setId(id);
		TitleSlideParameters slideParameters = new TitleSlideParameters();
		slideParameters.setTitle(title);
		slideParameters.setSubTitles(subTitle);
		setSlideParameters(slideParameters);
	}

	@Override
	public EReportSlide getSlideType() {
		return EReportSlide.TITLE;
	}

	/**
	 * Runs the base reset first, then replaces the title with the report's name, so any earlier
	 * title is lost, whether fromTemplate is true or false.
	 */
	@Override
	public void reset(QualityReportParameters report, boolean fromTemplate) {
		super.reset(report, fromTemplate);
		getSlideParameters().setTitle(report.name());
	}

	@Override
	public void setProjectBranchPath(ProjectBranchPath projectBranchPath) {
		// ignored, as project is not needed
	}

	/**
	 * Returns the logo id first and the header image id second; Arrays.asList keeps null entries
	 * and fixes the list size at two.
	 */
	@Override
	public List<String> getUsedImageIds() {
		return Arrays.asList(getSlideParameters().getCompanyLogoId(), getSlideParameters().getHeaderImageId());
	}

	@IndexValueClass(containedInBackup = true)
	public static class TitleSlideParameters extends SlideParametersBase {

		private static final long serialVersionUID = 1L;

		@VisibleForTesting
		public static final String DEFAULT_TITLE_COVER_STRIP = "images/reports/report-cover-strip.jpg";

		@VisibleForTesting
		public static final String DEFAULT_TITLE_CQSE_LOGO = "images/reports/cqse-logo.png";

		@JsonProperty
		@SlideParameter(type = ESlideOptionType.MULTILINE_STRING, formattedName = "Presentation Title", inputHint = "Markdown supported")
		private String title;

		@JsonProperty
		@SlideParameter(type = ESlideOptionType.MULTILINE_STRING, formattedName = "Subtitles", inputHint = "Markdown supported")
		private String subTitles;

		/**
		 * Starts at a default resource path rather than an uploaded image id, so it is non-null on
		 * a new parameter object.
		 */
		@JsonProperty
		@SlideParameter(type = ESlideOptionType.IMAGE_UPLOAD, formattedName = "Banner Image", inputHint = "")
		private String headerImageId = DEFAULT_TITLE_COVER_STRIP;

		@JsonProperty
		@SlideParameter(type = ESlideOptionType.IMAGE_UPLOAD, formattedName = "Company Logo", inputHint = "")
		private String companyLogoId = DEFAULT_TITLE_CQSE_LOGO;

		/**
		 * The title slide draws on no project data, so it always references no project.
		 */
		@Override
		public List<PublicProjectId> getReferencedProjects() {
			return Collections.emptyList();
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public void setSubTitles(String subTitles) {
			this.subTitles = subTitles;
		}

		public String getHeaderImageId() {
			return headerImageId;
		}

		public String getCompanyLogoId() {
			return companyLogoId;
		}

		public String getTitle() {
			return title;
		}

	}

	@IndexValueClass(containedInBackup = true)
	public static class TitleSlideResult extends SlideRenderDataBase {

		private static final long serialVersionUID = 1L;
		@JsonProperty
		public final String headerImageUrl;
		@JsonProperty
		public final String companyLogoUrl;

		/**
		 * Jackson passes the two JSON properties into this constructor; the fields are final and
		 * public, so a result cannot change once built.
		 */
		@JsonCreator
		public TitleSlideResult(@JsonProperty String headerImageUrl, @JsonProperty String companyLogoUrl) {
			this.headerImageUrl = headerImageUrl;
			this.companyLogoUrl = companyLogoUrl;
		}
	}

	/**
	 * toString returns the raw token, for example PROJECT_NAME yields "{project_name}", so string
	 * concatenation inserts the placeholder itself, not the constant name.
	 */
	@ExportToTypeScript
	public enum ETitleSlidePlaceholders {

		// @formatter:off
		START_DATE("{start_date}"),
		END_DATE("{end_date}"),
		START_BASELINE_NAME("{start_name}"),
		END_BASELINE_NAME("{end_name}"),
		PROJECT_NAME("{project_name}"),
		REPORT_CREATION_DATE("{report_creation_date}");
		// @formatter:on

		private final String placeholder;

		ETitleSlidePlaceholders(String placeholder) {
			this.placeholder = placeholder;
		}

		@Override
		public String toString() {
			return placeholder;
		}
	}
}
