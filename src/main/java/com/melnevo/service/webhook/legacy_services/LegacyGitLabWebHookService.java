package com.melnevo.service.webhook.legacy_services;

import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authentication.RequiresNoLogin;
import com.melnevo.service.framework.versioning.LegacyApi;
import com.melnevo.service.webhook.GitLabWebHookService;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.container.ResourceContext;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * This service handles the incoming requests from the GitLab server. It delegates the calls to GitLabWebHookService.
 */
@Hidden
@LegacyApi
@Path("gitlab-hook")
public class LegacyGitLabWebHookService extends ApiBase {

	/**
	 * Injected per request by JAX-RS. It is used only to look up the delegate resource.
	 */
	@Context
	private ResourceContext resourceContext;

	/**
	 * Marked RequiresNoLogin because GitLab calls this endpoint without Melnevo credentials. The
	 * event header may be absent, in which case it is passed on as null.
	 */
	@POST
	@Operation(
			summary = "Handles the incoming requests from the GitLab server.",
			description = "Handles the incoming requests from the GitLab server and processes the request body depending on the event. "
					+ "The events which are handled by the service are 'Push Hook' and 'Merge Request Hook'."
	)
	@Consumes(MediaType.APPLICATION_JSON)
	@RequiresNoLogin
	public Response processWebHook(@HeaderParam("X-Gitlab-Event") String event,
								   @RequestBody byte[] requestBody) throws StorageException {
		// Obtained through ResourceContext, so the container creates and injects the resource. A
		// plain constructor call would leave its injected fields unset.
		GitLabWebHookService resource = resourceContext.getResource(GitLabWebHookService.class);
		return resource.processGitLabWebHook(event, requestBody);
	}
}
