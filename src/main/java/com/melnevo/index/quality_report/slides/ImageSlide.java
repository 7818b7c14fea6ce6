/*
 * Defines a slide that shows one uploaded image with a title, a fit-to-width flag and comments. It
 * references no project, ignores any project, branch and path it is given, and reports the single
 * image id it uses through IImageUsingSlide. The result carries the rendered comments and the
 * resolved image path.
 */
package com.melnevo.index.quality_report.slides;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.quality_report.ReportSlideBase;
import com.melnevo.index.quality_report.SlideRenderDataBase;

import java.util.Collections;
import java.util.List;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.lib.commons.test.IndexValueClass;

@IndexValueClass(containedInBackup = true)
public class ImageSlide extends ReportSlideBase<ImageSlide.ImageSlideParameters, ImageSlide.ImageSlideResult>
		implements IImageUsingSlide {

	private static final long serialVersionUID = 1L;

	@Override
	public EReportSlide getSlideType() {
		return EReportSlide.IMAGE;
	}

	@Override
	public void setProjectBranchPath(ProjectBranchPath projectBranchPath) {
		// Not used in this slide.
	}

	@Override
	public List<String> getUsedImageIds() {
		// Always a one-element list, even when no image was set: a freshly bound parameters object
		// yields [""] because imageId defaults to an empty string.
		return Collections.singletonList(getSlideParameters().getImageId());
	}

	@IndexValueClass(containedInBackup = true)
	public static class ImageSlideParameters extends SlideParametersBase {

		private static final long serialVersionUID = 1L;

		@SlideParameter(formattedName = "Title", inputHint = "Markdown supported", type = ESlideOptionType.STRING)
		@JsonProperty
		private String slideTitle;

		@JsonProperty
		@SlideParameter(
				formattedName = "Image",
				type = ESlideOptionType.IMAGE_UPLOAD,
				inputHint = "Pasting an image directly into the slide is possible, too")
		private String imageId = "";

		@JsonProperty
		@SlideParameter(formattedName = "Fit to slide width", type = ESlideOptionType.BOOLEAN)
		private boolean fitToSlideWidth;

		@SlideParameter(formattedName = "Comments", inputHint = "Markdown supported", type = ESlideOptionType.COMMENTS)
		@JsonProperty
		private List<ISlideComment> comments;

		/**
		 * No-argument constructor for JSON binding; the title and comments stay null and
		 * fitToSlideWidth stays false unless the JSON supplies them.
		 */
		@JsonCreator
		ImageSlideParameters() {
		}

		public ImageSlideParameters(String slideTitle, String imageId, List<ISlideComment> comments,
				boolean fitToSlideWidth) {
			this.slideTitle = slideTitle;
			this.imageId = imageId;
			this.comments = comments;
			this.fitToSlideWidth = fitToSlideWidth;
		}

		public String getImageId() {
			return imageId;
		}

		/**
		 * Replaces the id in place, which also changes what getUsedImageIds reports for the owning
		 * slide.
		 */
		public void setImageId(String imageId) {
			this.imageId = imageId;
		}

		public String getSlideTitle() {
			return slideTitle;
		}

		public List<ISlideComment> getComments() {
			return comments;
		}

		/**
		 * Empty whatever the content, since this slide never targets a project.
		 */
		@Override
		public List<PublicProjectId> getReferencedProjects() {
			return Collections.emptyList();
		}
	}

	@IndexValueClass(containedInBackup = true)
	public static class ImageSlideResult extends SlideRenderDataBase {

		private static final long serialVersionUID = 1L;

		@JsonProperty
		private List<SlideCommentRenderData> comments;

		@JsonProperty
		private String imagePath;

		/**
		 * Stores the given list and path as passed, without making a copy.
		 */
		@JsonCreator
		public ImageSlideResult(
				@JsonProperty List<SlideCommentRenderData> comments,
				@JsonProperty String imagePath
		) {
			this.comments = comments;
			this.imagePath = imagePath;
		}

		public String getImagePath() {
			return imagePath;
		}

		public List<SlideCommentRenderData> getComments() {
			return comments;
		}
	}

}
