/*
 * Defines a section divider slide: a title and a subtitle, a font color for each and a font size,
 * with render data of the base type only. Each parameter has a setter, so code can build the slide
 * without deserialization. The slide references no project and ignores any project, branch and
 * path passed to it.
 */
package com.melnevo.index.quality_report.slides;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.quality_report.ReportSlideBase;
import com.melnevo.index.quality_report.SlideRenderDataBase;

import java.util.Collections;
import java.util.List;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Show a section title.
 */
@IndexValueClass(containedInBackup = true)
public class SectionTitleSlide
		extends ReportSlideBase<SectionTitleSlide.SectionTitleSlideParameters, SlideRenderDataBase> {

	private static final long serialVersionUID = 1L;

	/**
	 * Slide-specific configuration parameters
	 */
	@IndexValueClass(containedInBackup = true)
	public static class SectionTitleSlideParameters extends SlideParametersBase {

		private static final long serialVersionUID = 1L;

		@SlideParameter(formattedName = "Title", inputHint = "Markdown supported", type = ESlideOptionType.STRING) //
		@JsonProperty
		private String title;

		/**
		 * None of the setters check their argument, so null or empty strings are stored as given.
		 */
		public void setTitle(String title) {
			this.title = title;
		}

		@SlideParameter(formattedName = "Subtitle", inputHint = "Markdown supported", type = ESlideOptionType.STRING) //
		@JsonProperty
		private String subtitle;

		public void setSubtitle(String subtitle) {
			this.subtitle = subtitle;
		}

		/**
		 * The color is kept as a raw string; nothing here checks its format.
		 */
		@SlideParameter(formattedName = "Title Font Color", inputHint = "", type = ESlideOptionType.COLOR) //
		@JsonProperty
		private String titleColor;

		public void setTitleColor(String titleColor) {
			this.titleColor = titleColor;
		}

		@SlideParameter(formattedName = "Subtitle Font Color", inputHint = "", type = ESlideOptionType.COLOR) //
		@JsonProperty
		private String subtitleColor;

		public void setSubtitleColor(String subtitleColor) {
			this.subtitleColor = subtitleColor;
		}

		/**
		 * An int, so it is 0 when never set or missing from the serialized data.
		 */
		@SlideParameter(formattedName = "Font Size", inputHint = "", type = ESlideOptionType.SIZE) //
		@JsonProperty
		private int size;

		/**
		 * Accepts any int, zero and negative values included.
		 */
		public void setSize(int size) {
			this.size = size;
		}

		@Override
		public List<PublicProjectId> getReferencedProjects() {
			// With no project parameter, the slide contributes no referenced project.
			return Collections.emptyList();
		}
	}

	@Override
	public EReportSlide getSlideType() {
		return EReportSlide.SECTION_TITLE;
	}

	/**
	 * Any argument leaves the parameters unchanged.
	 */
	@Override
	public void setProjectBranchPath(ProjectBranchPath projectBranchPath) {
		// Does not support project, branch and path
	}

}
