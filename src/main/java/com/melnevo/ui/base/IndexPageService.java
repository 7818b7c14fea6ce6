/*
 * Answers GET requests for index.html, without requiring login, with a 303 See Other redirect to
 * the default perspective's link, resolved against the server's configured URL prefix.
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
 * Service that processes all requests to "index.html" by forwarding to
 * Melnevo's default perspective.
 */
@Path("index.html")
@Hidden
public class IndexPageService extends ApiBase {

	/** GET */
	@GET
	@RequiresNoLogin
	@Operation(description = "Always answers with a redirect to the default perspective.")
	public Response process() {
		// The target comes from the DEFAULT perspective, so changing that default changes where
		// this page sends users.
		String link = EMelnevoPerspective.DEFAULT.createLink();
		// The URL prefix from the server configuration is passed in so that the redirect still
		// works when the server runs under a path prefix.
		return Response.seeOther(createRedirectUri(link, serviceInfo.getServerConfiguration().getUrlPrefix())).build();
	}
}
