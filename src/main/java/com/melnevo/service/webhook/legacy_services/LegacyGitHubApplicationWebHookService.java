/*
 * Takes GitHub app webhook posts on the legacy "github-hook" path. It hands the event name,
 * signature header, installation target id header and raw body to GitHubApplicationWebhookService
 * and returns its response unchanged.
 */
package com.melnevo.service.webhook.legacy_services;

import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authentication.RequiresNoLogin;
import com.melnevo.service.framework.versioning.LegacyApi;
import com.melnevo.service.webhook.github.GitHubApplicationWebhookService;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.container.ResourceContext;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import org.solmerio.engine.persistence.store.StorageException;

@Path("github-hook")
@LegacyApi
@Hidden
public class LegacyGitHubApplicationWebHookService extends ApiBase {
	@Context
	private ResourceContext resourceContext;

	@POST
	@Operation(
			summary = "Handles the incoming requests from the GitHub app.",
			description = "Handles the incoming requests from the GitHub app and processes the request body depending on the event."
					+ " The events which are handled by the service are 'ping', 'installation', 'pull_request' and 'push'."
	)
	@Consumes("application/json")
	@RequiresNoLogin
	public Response processWebHook(
			@HeaderParam("X-GitHub-Event") String event,
			@HeaderParam("X-Hub-Signature-256") String signature,
			@HeaderParam("X-GitHub-Hook-Installation-Target-ID") String appId,
			@RequestBody byte[] requestBody
	)
			throws StorageException {
		// The body is passed as raw bytes because X-Hub-Signature-256 is an HMAC-SHA256 over the
		// exact payload, so the service can compare against what was actually sent. Any of the
		// three headers that is absent arrives here as null.
		GitHubApplicationWebhookService resource = resourceContext.getResource(GitHubApplicationWebhookService.class);
		return resource.processGitHubApplicationWebHook(event, signature, appId, requestBody);
	}
}
