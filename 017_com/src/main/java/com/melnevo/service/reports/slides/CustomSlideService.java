package com.melnevo.service.reports.slides;

import com.melnevo.index.quality_report.slides.CustomSlide;

import io.swagger.v3.oas.annotations.Operation;

import javax.ws.rs.GET;
import javax.ws.rs.Path;

import com.melnevo.service.framework.authorization.RequiresNoPermission;

/**
 * Generates a custom slide.
 */
@Path("api/reports/{reportId}/slides/")
public class CustomSlideService extends SlideServiceBase {
	
	/**
	 * Provides a custom slide. Contents are static at the moment.
	 */
	@GET
	@Path("custom-slide")
	@RequiresNoPermission
	@Operation(summary = "Returns a custom slide", tags = { "Slides", "Reporting" })
	public CustomSlide getCustomSlide() {
		// Every request gets a newly constructed slide; the report id in the path is not read
		// here.
		return new CustomSlide();
	}
}
