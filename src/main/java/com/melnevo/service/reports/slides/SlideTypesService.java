package com.melnevo.service.reports.slides;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.quality_report.slides.EReportSlide;
import com.melnevo.service.framework.authorization.RequiresNoPermission;
import com.melnevo.service.framework.cache.Cache;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.melnevo.service.base.ApiBase;

/**
 * A service that returns a list of all report slide types.
 */
@Path("api/slides/slide-types")
@Cache(maxAge = 31536000)
public class SlideTypesService extends ApiBase {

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
			// Name and preview come from the enum constant; its preview file name already carries the
			// "images/reports/slide-previews/" folder.
			slideTypes.add(new SlideTypeDescription(enumValue.userVisibleName, enumValue,
					enumValue.previewImageFileName));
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
