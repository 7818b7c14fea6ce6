/*
 * Offers a single GET endpoint, open to everyone without a permission check, that returns a
 * markdown slide built from its default constructor without reading any project data.
 */
package com.melnevo.service.reports.slides;

import com.melnevo.index.quality_report.slides.MarkdownSlide;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;

import com.melnevo.service.framework.authorization.RequiresNoPermission;

/**
 * Provides a markdown slide that can be filled with markdown.
 */
@Path("api/reports/{reportId}/slides/")
public class MarkdownSlideService extends SlideServiceBase {

	@GET
	@Path("markdown-slide")
	@RequiresNoPermission
	@Operation(summary = "Returns a markdown slide", tags = { "Slides", "Reporting" })
	public MarkdownSlide getMarkdownSlide() {
		return new MarkdownSlide();
	}
}
