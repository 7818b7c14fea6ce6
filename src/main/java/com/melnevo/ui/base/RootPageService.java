/*
 * Handles GET on the root path, without login, by returning a 303 See Other redirect to the
 * default perspective, in the same way as the index.html service.
 */
package com.melnevo.ui.base;

import com.melnevo.service.framework.authentication.RequiresNoLogin;
import com.melnevo.ui.EMelnevoPerspective;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.core.Response;

import com.melnevo.service.base.ApiBase;

/**
 * Service that forwards requests from "/" to the default perspective.
 */
@Path("")
@Hidden
public class RootPageService extends ApiBase {

	/** GET */
	@GET
	@RequiresNoLogin
	@Operation(description = "Always answers with a redirect to the default perspective.")
	public Response process() {
		// Follows the DEFAULT perspective, so the root path and index.html lead to the same page.
		String link = EMelnevoPerspective.DEFAULT.createLink();
		// Passes the configured URL prefix to createRedirectUri so that prefixed deployments get a
		// correct redirect.
		return Response.seeOther(createRedirectUri(link, serviceInfo.getServerConfiguration().getUrlPrefix())).build();
	}
}
