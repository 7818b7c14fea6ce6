/*
 * Serves title slides: the GET endpoint returns an empty slide, and the POST endpoint turns the
 * header image and company logo references into URLs. Each reference is either an image key stored
 * for the report or a URL the user entered.
 */
package com.melnevo.service.reports.slides;

import com.melnevo.index.quality_report.slides.TitleSlide;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;

import com.melnevo.service.framework.authorization.RequiresBasicPermission;
import com.melnevo.service.framework.authorization.RequiresNoPermission;
import com.melnevo.core.permissions.roles.EBasicPermission;
import com.melnevo.core.permissions.roles.EBasicPermissionScope;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Service for rendering title slides.
 */
@Path("api/reports/{reportId}/slides/")
public class TitleSlideService extends SlideServiceBase {

	/**
	 * Returns an empty {@link com.melnevo.index.quality_report.slides.TitleSlide}.
	 */
	@GET
	@Path("title-slide")
	@RequiresNoPermission
	@Operation(summary = "Returns an empty title slide", tags = { "Reporting", "Slides" })
	public TitleSlide getTitleSlide() {
		// Needs no permission and reads no storage.
		return new TitleSlide();
	}

	/**
	 * Returns rendering data for image {@link TitleSlide.TitleSlideResult} based on request parameters
	 */
	@POST
	@Path("title-slide")
	@Operation(summary = "Returns rendering data for image slide based on request parameters", tags = { "Reporting",
			"Slides" })
	@RequiresBasicPermission(scope = EBasicPermissionScope.REPORTS, entityPathParameter = "reportId", permissions = {
			EBasicPermission.EDIT })
	public TitleSlide.TitleSlideResult createTitleSlideResult(
			@RequestBody SlideRenderRequestContent<TitleSlide.TitleSlideParameters> requestContent) {
		// The header image and the company logo are resolved by the same rules, using the report
		// id this service works on.
		return new TitleSlide.TitleSlideResult(resolveUrl(reportId, requestContent.getParameters().getHeaderImageId()),
				resolveUrl(reportId, requestContent.getParameters().getCompanyLogoId()));
	}

	/**
	 * Returns an empty string, the input unchanged, or a full image URL, depending on the form of
	 * the input.
	 */
	private String resolveUrl(String reportId, String imageIdOrUrl) {
		// When isEmpty reports the value as empty, the result is an empty string, not a URL.
		if (StringUtils.isEmpty(imageIdOrUrl)) {
			return "";
		}

		// Fallback for when the user directly defines a URL
		if (imageIdOrUrl.contains("/")) {
			// Any slash marks a URL, so a value such as "a/b" is returned unchanged. A plain key
			// therefore must not contain a slash.
			return imageIdOrUrl;
		}

		// A value without a slash, such as "logo", is treated as an image key of this report and
		// turned into its full URL.
		return ReportImageService.getFullUrlForImageKey(reportId, imageIdOrUrl);
	}

}
