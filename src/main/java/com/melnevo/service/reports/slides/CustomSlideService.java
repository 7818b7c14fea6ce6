package com.melnevo.service.reports.slides;

import com.melnevo.index.quality_report.slides.MarkdownSlide;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;

import com.melnevo.service.framework.authorization.RequiresNoPermission;

/**
 * Generates a custom slide.
 */
@Path("api/reports/{reportId}/slides/")
public class CustomSlideService extends SlideServiceBase {
	
	/**
	 * Provides a custom slide; custom slides are now Markdown slides. Contents are static at the moment.
	 */
	@GET
	@Path("custom-slide")
	@RequiresNoPermission
	@Operation(summary = "Returns a custom slide", tags = { "Slides", "Reporting" })
	public MarkdownSlide getCustomSlide() {
		// Every request gets a newly constructed slide; the report id in the path is not read
		// here.
		return new MarkdownSlide();
	}
}
