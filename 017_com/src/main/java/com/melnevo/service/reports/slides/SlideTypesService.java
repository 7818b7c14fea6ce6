package com.melnevo.service.reports.slides;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.quality_report.slides.EReportSlide;
import com.melnevo.index.quality_report.slides.ReportSlide;
import com.melnevo.service.framework.authorization.RequiresNoPermission;
import com.melnevo.service.framework.cache.Cache;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.melnevo.service.base.ApiBase;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * A service that returns a list of all report slide types.
 */
@Path("api/slides/slide-types")
@Cache(maxAge = 31536000)
public class SlideTypesService extends ApiBase {

	/**
	 * Relative path prefix joined directly to each slide's preview file name, so it must keep its
	 * trailing slash.
	 */
	private static final String REPORTS_SLIDE_PREVIEWS_FOLDER = "images/reports/slide-previews/";

	/**
	 * Gets all slide types.
	 */
	@GET
	@RequiresNoPermission
	@Operation(summary = "Get all slide types", description = "Returns a list of all slide types available", tags = { "Slides",
					"Reporting" })
	public List<SlideTypeDescription> getAllSlideTypes() {
		// One entry per enum constant, in the order of EReportSlide.values(), which is the order
		// the client receives.
		List<SlideTypeDescription> slideTypes = new ArrayList<>();
		Arrays.stream(EReportSlide.values()).forEach(enumValue -> {
			// Name and preview come from the @ReportSlide annotation on the slide class, not from
			// the enum.
			ReportSlide slideAnnotation = enumValue.slideClass.getAnnotation(ReportSlide.class);
			// A slide class without the annotation fails the whole request here rather than being
			// skipped.
			CCSMAssert.isNotNull(slideAnnotation,
					"Slide " + enumValue.name() + " is missing required annotation @" + ReportSlide.class.getSimpleName());
			// A preview file name "x.png" becomes "images/reports/slide-previews/x.png".
			slideTypes.add(new SlideTypeDescription(slideAnnotation.userVisibleName(), enumValue,
					REPORTS_SLIDE_PREVIEWS_FOLDER + slideAnnotation.previewImageFileName()));
		});
		return slideTypes;
	}

	/**
	 * A description of a slide type containing all info required by the UI.
	 */
	private record SlideTypeDescription(@JsonProperty("userVisibleName") String userVisibleName,
									   @JsonProperty("slideTypeId") EReportSlide slideTypeId,
									   @JsonProperty("previewImageFileName") String previewImageFileName
	) {
		/**
		 * Explicit creator so Jackson maps the JSON properties onto the record components when
		 * reading this type.
		 */
		@JsonCreator
		private SlideTypeDescription {
		}
	}
}
