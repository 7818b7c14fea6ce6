/*
 * Keeps the legacy "azure-devops-hook" POST endpoint working by forwarding the deserialized
 * webhook payload to AzureDevOpsWebHookService and returning its response as is. @Hidden keeps the
 * endpoint out of the generated OpenAPI document.
 */
package com.melnevo.service.webhook.legacy_services;

import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authentication.RequiresNoLogin;
import com.melnevo.service.framework.versioning.LegacyApi;
import com.melnevo.service.webhook.AzureDevOpsWebHookService;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.container.ResourceContext;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

@Path("azure-devops-hook")
@LegacyApi
@Hidden
public class LegacyAzureDevOpsWebHookService extends ApiBase {

	@Context
	private ResourceContext resourceContext;

	@POST
	@Operation(
			summary = "Handles the incoming requests from Azure DevOps Services and Server.",
			description = "Handles the incoming requests from the Bitbucket on-premise server and processes the request body depending on the event."
					+ " The events which are handled by the service are 'git.push', 'git.pullrequest.created' and 'git.pullrequest.updated'."
	)

	@RequiresNoLogin
	public Response processWebHooks(
			@RequestBody AzureDevOpsWebHookService.WebHookPayload payload
	) {
		// The delegate is obtained from the ResourceContext rather than constructed, so the
		// runtime fills its injected fields before processAzureDevOpsWebHooks runs.
		AzureDevOpsWebHookService resource = resourceContext.getResource(AzureDevOpsWebHookService.class);
		return resource.processAzureDevOpsWebHooks(payload);
	}
}
