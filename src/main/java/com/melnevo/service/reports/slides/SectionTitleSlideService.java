/*
 * Serves a single REST endpoint that returns an empty section title slide; it needs no permission
 * and reads no project data.
 */
package com.melnevo.service.reports.slides;

import com.melnevo.index.quality_report.slides.SectionTitleSlide;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;

import com.melnevo.service.framework.authorization.RequiresNoPermission;

/**
 * APIs to create server slides
 */
@Path("api/reports/{reportId}/slides/")
public class SectionTitleSlideService extends SlideServiceBase {

	/**
	 * Returns an empty section title slide
	 */
	@GET
	@Path("section-title-slide")
	@RequiresNoPermission
	@Operation(summary = "Returns an empty section title slide", tags = {"Reporting", "Slides"})
	public SectionTitleSlide getSectionTitleSlide() {
		// Returns a new, unpopulated slide object for the client to fill in.
		return new SectionTitleSlide();
	}
}
