/*
 * Accepts Bitbucket Server webhook posts on the legacy "bitbucket-server-hook" path and forwards
 * the X-Event-Key header and raw body to BitbucketServerWebhookService. Its only addition over the
 * delegate is a callback that logs a warning naming the repository, which marks traffic still
 * arriving through the old path.
 */
package com.melnevo.service.webhook.legacy_services;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authentication.RequiresNoLogin;
import com.melnevo.service.framework.versioning.LegacyApi;
import com.melnevo.service.webhook.BitbucketServerWebhookService;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.container.ResourceContext;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;

@Path("bitbucket-server-hook")
@LegacyApi
@Hidden
public class LegacyBitbucketServerWebHookService extends ApiBase {

	/** Logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	@Context
	private ResourceContext resourceContext;

	@POST
	@Operation(
			summary = "Handles the incoming requests from the Bitbucket on-premise server.",
			description = "Handles the incoming requests from the Bitbucket on-premise server and processes the request body depending on the event."
					+ " The events which are handled by the service are 'repo:refs_changed', 'pr:opened', 'pr:modified', 'pr:merged', 'pr:declined' and 'pr:deleted'."
	)
	@RequiresNoLogin
	public Response processWebHooks(
			@HeaderParam("X-Event-Key") String event,
			@RequestBody byte[] requestBody
	)
			throws StorageException, ServiceCallException, ProjectConfigurationException {
		BitbucketServerWebhookService resource = resourceContext.getResource(BitbucketServerWebhookService.class);
		// The lambda receives a repository identifier from the service, which decides when to call
		// it. Here it only logs at warn level using asRepositoryName, so a webhook reaching this
		// path can be traced to the repository still configured with it.
		return resource.processWebHooks(event, requestBody, repositoryIdentifier -> LOGGER
				.warn("Legacy webhook event received for repository {}.", repositoryIdentifier.asRepositoryName()));
	}
}
