/*
 * Legacy GET endpoint at github-oauth that receives the OAuth redirect from GitHub and forwards
 * it, unchanged, to GitHubAuthenticationService, whose response is returned as is.
 */
package com.melnevo.service.authenticate;

import com.melnevo.core.authenticate.base.AuthenticationToolException;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authentication.RequiresNoLogin;
import com.melnevo.service.framework.versioning.LegacyApi;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ResourceContext;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import org.solmerio.engine.persistence.store.StorageException;

/** This service is the back-channel for GithubOAuth login */
@Hidden
@LegacyApi
@Path("github-oauth")
public class LegacyGitHubAuthenticationService extends ApiBase {

	/**
	 * Used to obtain the delegate with JAX-RS injections applied instead of constructing it
	 * directly.
	 */
	@Context
	private ResourceContext resourceContext;

	/**
	 * This callback will be called from github with an authentication code, which is passed on to the
	 * {@link GitHubAuthenticationService}.
	 */
	@GET
	@Operation(summary = "Handles the redirection of the GitHub OAuth authentication.", description = "Redirects the user to the target that has been passed in the state parameter or dashboard.html if it does not exist.")
	@RequiresNoLogin
	public Response process(
			@Parameter(description = "The authentication code from GitHub.") @QueryParam("code") String code,
			@Parameter(description = "The state that was passed to GitHub.") @QueryParam("state") String state,
			@Context ContainerRequestContext requestContext) throws StorageException, AuthenticationToolException {
		// Resolved on every call; the delegate instance is not kept in a field.
		GitHubAuthenticationService resource = resourceContext.getResource(GitHubAuthenticationService.class);
		// code and state are passed as received and are null when the query lacks them, since no
		// @DefaultValue is set; the request context goes along so the delegate can read the
		// incoming request.
		return resource.authenticateWithGitHub(code, state, requestContext);
	}

}
