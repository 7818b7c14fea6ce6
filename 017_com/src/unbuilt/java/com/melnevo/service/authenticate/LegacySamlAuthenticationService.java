/*
 * Keeps an older SAML login path, auth-saml, working by handing the posted request to the current
 * SamlAuthenticationService. The endpoint is hidden from API docs, marked legacy, and needs no
 * login; the raw request body is passed on as the SAML response.
 */
package com.melnevo.service.authenticate;

import com.melnevo.service.framework.authentication.RequiresNoLogin;
import com.melnevo.service.framework.versioning.LegacyApi;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.container.ResourceContext;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.Response;

import org.solmerio.engine.persistence.store.StorageException;
import com.melnevo.service.base.ApiBase;

@Hidden
@LegacyApi
@Path("auth-saml")
public class LegacySamlAuthenticationService extends ApiBase {

	/** Context information about this service. */
	@Context
	private ResourceContext resourceContext;

	@POST
	@Operation(summary = "Handles the redirection of the SAML 2.0 Auth authentication.", description = "Redirects the user to the index page.")
	@RequiresNoLogin
	public Response getSamlAuthentication(@Context HttpHeaders httpHeaders, String content)
			throws StorageException {
		// Obtains the service through the resource context so its injected fields are filled,
		// rather than constructing it directly.
		SamlAuthenticationService samlAuthenticationService = resourceContext
				.getResource(SamlAuthenticationService.class);
		return samlAuthenticationService.authenticate(httpHeaders, content, null);
	}

}
