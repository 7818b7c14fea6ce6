/*
 * Serves a report's image slide: a GET returns a slide with default parameters and no permission
 * check, while a POST, allowed only with edit permission on the report, renders it. Rendering
 * asserts that an image id is present, wraps each comment without computed data, and points the
 * result at the image's full URL, built from the report id and the image id.
 */
package com.melnevo.service.reports.slides;

import com.melnevo.index.quality_report.slides.ISlideComment;
import com.melnevo.index.quality_report.slides.ImageSlide;
import com.melnevo.index.quality_report.slides.SlideCommentRenderData;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;

import com.melnevo.service.framework.authorization.RequiresBasicPermission;
import com.melnevo.service.framework.authorization.RequiresNoPermission;
import com.melnevo.core.permissions.roles.EBasicPermission;
import com.melnevo.core.permissions.roles.EBasicPermissionScope;
import java.util.List;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Provides the image slide.
 */
@Path("api/reports/{reportId}/slides/")
public class ImageSlideService extends SlideServiceBase {

	/**
	 * Retrieves an image slide containing default parameters.
	 */
	@GET
	@Path("image-slide")
	@Operation(summary = "Returns an image slide with default settings", tags = { "Reporting", "Slides" })
	@RequiresNoPermission
	public ImageSlide getImageSlide() {
		return new ImageSlide();
	}

	/**
	 * Renders the image slide.
	 */
	@POST
	@Path("image-slide")
	@Operation(summary = "Returns rendering data for image slide based on request parameters", tags = { "Reporting", "Slides" })
	@RequiresBasicPermission(scope = EBasicPermissionScope.REPORTS, entityPathParameter = "reportId", permissions = EBasicPermission.EDIT)
	public ImageSlide.ImageSlideResult createImageSlideResult(
			@RequestBody SlideRenderRequestContent<ImageSlide.ImageSlideParameters> requestContent) {
		String imageId = requestContent.getParameters().getImageId();
		// The image id is required because the URL below is built from it.
		CCSMAssert.isNotNull(imageId, "Image name must not be null.");
		// An image slide has no project, so its comments get no calculated badge data.
		List<ISlideComment> comments = requestContent.getParameters().getComments();
		// Null comments become an empty list; reportId comes from the base class and is combined
		// with the image id into the image's full URL.
		return new ImageSlide.ImageSlideResult(comments == null ? List.of()
				: CollectionUtils.map(comments, comment -> new SlideCommentRenderData(comment, null)),
				ReportImageService.getFullUrlForImageKey(reportId, imageId));
	}
}
