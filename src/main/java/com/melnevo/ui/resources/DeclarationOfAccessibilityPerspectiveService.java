/*
 * Serves accessibility.html, without login, as HTML by delegating to the shared perspective page
 * generator with the current request's context.
 */
package com.melnevo.ui.resources;

import com.melnevo.service.framework.authentication.RequiresNoLogin;

import io.swagger.v3.oas.annotations.Hidden;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;

import com.melnevo.service.base.ApiBase;

/**
 * Serves the generic Melnevo perspective site for the declaration of
 * accessibility page.
 */
@Path(DeclarationOfAccessibilityPerspectiveService.ACCESSIBILITY_PATH)
@Hidden
public class DeclarationOfAccessibilityPerspectiveService extends ApiBase {

	static final String ACCESSIBILITY_PATH = "accessibility.html";

	/**
	 * JAX-RS injects the current request's context here before the GET method runs.
	 */
	@Context
	private ContainerRequestContext requestContext;

	/** GET */
	@GET
	@RequiresNoLogin
	@Produces(MediaType.TEXT_HTML)
	public String getPerspectiveHtml() {
		// Hands over the request context so the shared generator can build the page for this
		// specific request.
		return MelnevoPerspectiveService.getIndexHtml(requestContext);
	}
}
