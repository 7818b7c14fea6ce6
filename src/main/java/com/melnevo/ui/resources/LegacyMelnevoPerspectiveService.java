/*
 * Serves the UI index page, without requiring login, for old perspective URLs ending in .html,
 * such as admin.html.
 */
package com.melnevo.ui.resources;

import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authentication.RequiresNoLogin;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

/**
 * Endpoint which serves the Melnevo UI for legacy perspective URLs.
 */
@Hidden
@Path("{perspective}.html")
public class LegacyMelnevoPerspectiveService extends ApiBase {

	/** Legacy access to perspectives. */
	@GET
	@Operation(summary = "Provides a legacy endpoint for the perspective like pages")
	@RequiresNoLogin
	@Produces(MediaType.TEXT_HTML)
	public String getPerspective() {
		// The perspective path segment is never read, so every match returns the same index HTML
		// built from serviceInfo.
		return MelnevoPerspectiveService.getIndexHtml(serviceInfo);
	}

}
