/*
 * Defines a report slide whose parameters are an optional title, a font size and a Markdown body,
 * with render data of the base type only. It has no project setting: it reports no referenced
 * project and ignores any project, branch and path passed to it.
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
 * Allows inputting plain Markdown for direct rendering on the report.
 */
@IndexValueClass(containedInBackup = true)
public class MarkdownSlide extends ReportSlideBase<MarkdownSlide.MarkdownSlideParameters, SlideRenderDataBase> {

	private static final long serialVersionUID = 1L;

	/**
	 * The actual slide-specific configuration parameters
	 */
	@IndexValueClass(containedInBackup = true)
	public static class MarkdownSlideParameters extends SlideParametersBase {

		private static final long serialVersionUID = 1L;

		@SlideParameter(formattedName = "Title (Optional)", inputHint = "Markdown supported", type = ESlideOptionType.STRING) //
		@JsonProperty
		private String slideTitle;

		/**
		 * An int, so it holds 0 when the value is never set or is missing from the serialized
		 * form.
		 */
		@JsonProperty
		@SlideParameter(formattedName = "Font Size", type = ESlideOptionType.SIZE)
		private int fontSize;

		@JsonProperty
		@SlideParameter(formattedName = "Slide content", inputHint = "Markdown supported", type = ESlideOptionType.MULTILINE_STRING)
		private String markdownContent;

		@Override
		public List<PublicProjectId> getReferencedProjects() {
			// No parameter here names a project, so this slide contributes no project reference to
			// the report.
			return Collections.emptyList();
		}
	}

	@Override
	public EReportSlide getSlideType() {
		return EReportSlide.MARKDOWN;
	}

	/**
	 * Any argument, null included, leaves the parameters unchanged.
	 */
	@Override
	public void setProjectBranchPath(ProjectBranchPath projectBranchPath) {
		// Does not support project, branch and path
	}

}
