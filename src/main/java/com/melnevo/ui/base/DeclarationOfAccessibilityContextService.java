/*
 * Serves an unauthenticated GET endpoint at api/context/accessibility that returns the
 * accessibility page context, carrying the custom CSS URL from CustomCssService.
 */
package com.melnevo.ui.base;

import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authentication.RequiresNoLogin;
import com.melnevo.ui.resources.CustomCssService;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;

import java.io.IOException;

/**
 * Service for the Declaration of Accessibility page.
 */
@Path("api/context/accessibility")
public class DeclarationOfAccessibilityContextService extends ApiBase {

	@GET
	@RequiresNoLogin
	public DeclarationOfAccessibilityContext getDeclarationOfAccessibilityContext() throws IOException {
		// An IOException from looking up the CSS URL propagates out of the endpoint.
		return new DeclarationOfAccessibilityContext(CustomCssService.getCustomCssUrl());
	}
}
