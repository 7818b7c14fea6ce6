/*
 * Answers GET on the legacy "bitbucket-install" path with the app descriptor built by
 * BitbucketCloudRequestsService.installBitbucketApp, which JAX-RS serializes as the response body.
 */
package com.melnevo.service.webhook.legacy_services;

import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authentication.RequiresNoLogin;
import com.melnevo.service.framework.versioning.LegacyApi;
import com.melnevo.service.webhook.BitbucketCloudRequestsService;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.container.ResourceContext;
import jakarta.ws.rs.core.Context;

import org.solmerio.engine.persistence.store.StorageException;

@Path("bitbucket-install")
@LegacyApi
@Hidden
public class LegacyBitbucketInstallationService extends ApiBase {
	@Context
	private ResourceContext resourceContext;

	@GET
	@Operation(
			summary = "Handles the installation of the Bitbucket App.",
			description = "Returns the Bitbucket app descriptor that is needed to successfully install the app on the Bitbucket server."
	)
	@RequiresNoLogin
	public BitbucketCloudRequestsService.BitbucketAppDescriptor process() throws StorageException {
		// Nothing is installed by this call; it only returns the descriptor object, and any
		// StorageException raised while building it propagates out of the method.
		BitbucketCloudRequestsService resource = resourceContext.getResource(BitbucketCloudRequestsService.class);
		return resource.installBitbucketApp();
	}
}
