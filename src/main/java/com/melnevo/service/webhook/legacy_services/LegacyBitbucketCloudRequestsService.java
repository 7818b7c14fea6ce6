/*
 * Serves the legacy "bitbucket-app" paths for the Bitbucket Cloud app. "installed" and
 * "uninstalled" take an installation body, and "web-hook" takes the raw event. Every method
 * obtains a BitbucketCloudRequestsService from the ResourceContext and returns its Response
 * unchanged, so all behaviour lives in that service and this class only maps the old paths onto
 * it.
 */
package com.melnevo.service.webhook.legacy_services;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.index.repository.git.bitbucket.cloud.BitbucketCloudInstallationIndex;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authentication.RequiresNoLogin;
import com.melnevo.service.framework.versioning.LegacyApi;
import com.melnevo.service.webhook.BitbucketCloudRequestsService;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.container.ResourceContext;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.Response;

import org.solmerio.engine.core.core.SolmeRioException;

@Path("bitbucket-app")
@LegacyApi
@Hidden
public class LegacyBitbucketCloudRequestsService extends ApiBase {
	@Context
	private ResourceContext resourceContext;

	@POST
	@Path("installed")
	@Operation(
			summary = "Installs the Bitbucket Cloud app.",
			description = "Handles the incoming request from the Bitbucket cloud for installing the app and adds the installation in the index."
	)
	@RequiresNoLogin
	public Response handleInstallationEvent(
			@RequestBody BitbucketCloudInstallationIndex.BitbucketInstallation installationPayload
	) throws SolmeRioException {
		// The request body is deserialized into the index's BitbucketInstallation type before this
		// method runs and is passed on untouched.
		BitbucketCloudRequestsService resource = resourceContext.getResource(BitbucketCloudRequestsService.class);
		return resource.handleInstallationEvent(installationPayload);
	}

	@POST
	@Path("uninstalled")
	@Operation(
			summary = "Un-installs the Bitbucket Cloud app.",
			description = "Handles the incoming request from the Bitbucket cloud for un-installing the app and removes the installation from the index."
	)
	@RequiresNoLogin
	public Response handleUninstallationEvent(
			@RequestBody BitbucketCloudInstallationIndex.BitbucketInstallation installationPayload
	) throws SolmeRioException {
		// Uses the same payload type as installation; whether an entry is removed is decided
		// inside handleUninstallationEvent.
		BitbucketCloudRequestsService resource = resourceContext.getResource(BitbucketCloudRequestsService.class);
		return resource.handleUninstallationEvent(installationPayload);
	}

	@POST
	@Path(("web-hook"))
	@Operation(
			summary = "Handles the incoming requests from the Bitbucket Cloud web hooks.",
			description = "Handles the incoming requests from the Bitbucket cloud web hooks and processes the request body depending on the event."
					+ " The events which are handled by the service are 'repo:push', 'pullrequest:created', 'pullrequest:updated' and 'pullrequest:fulfilled'."
	)
	@RequiresNoLogin
	public Response processWebHookEvent(
			@HeaderParam("X-Event-Key") String eventKey,
			@Context HttpHeaders headers,
			@RequestBody byte[] payload
	) throws SolmeRioException, ServiceCallException {
		// The body stays as raw bytes and the full header set travels with X-Event-Key, so the
		// service sees the request exactly as sent and picks its handling from the event key.
		BitbucketCloudRequestsService resource = resourceContext.getResource(BitbucketCloudRequestsService.class);
		return resource.processWebHookEvent(eventKey, headers, payload);
	}
}
