package com.melnevo.service.authenticate.saml;

import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authentication.RequiresNoLogin;
import com.melnevo.service.framework.versioning.LegacyApi;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ResourceContext;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import org.solmerio.engine.persistence.store.StorageException;

/** This service is the back-channel for SAML 2.0 login */
@Hidden
@LegacyApi
@Path("auth-saml")
public class LegacySamlAuthenticationService extends ApiBase {

	/**
	 * Injected so the delegate SAML service is built as a resource.
	 */
	@Context
	private ResourceContext resourceContext;

	/**
	 * This callback will be called from the SAML 2.0 identity provider with authentication information as content,
	 * which is passed on to the {@link SamlAuthenticationService}.
	 */
	@POST
	@Operation(summary = "Handles the redirection of the SAML 2.0 Auth authentication.", description = "Redirects the user to the index page.")
	@RequiresNoLogin
	public Response getSamlAuthentication(String content, @Context ContainerRequestContext requestContext)
			throws StorageException {
		SamlAuthenticationService resource = resourceContext.getResource(SamlAuthenticationService.class);
		// The legacy endpoint has no relay state to pass, so it always sends null.
		return resource.authenticateWithSaml(content, null, requestContext);
	}

}
