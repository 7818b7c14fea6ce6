/*
 * Keeps the older "bitbucket-install" route working and hidden from the API docs. It delegates to
 * BitbucketInstallationService, so both routes return the same descriptor and need no login.
 */
package com.melnevo.service.authenticate;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.container.ResourceContext;
import jakarta.ws.rs.core.Context;

import org.solmerio.engine.persistence.store.StorageException;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authentication.RequiresNoLogin;
import org.solmerio.engine.service.error.ServiceException;

/**
 * Legacy service that responds to the previous version of the api route
 */
@Path("bitbucket-install")
@Hidden
public class LegacyBitbucketInstallationService extends ApiBase {

	/**
	 * Injected by JAX-RS; it is used to obtain the other resource.
	 */
	@Context
	private ResourceContext resourceContext;

	@Operation(
			summary = "Handles the installation of the Bitbucket App.",
			description = "Returns the Bitbucket app descriptor that is needed to successfully install the app on " +
					"the Bitbucket server."
	                                       )
	@GET
	@RequiresNoLogin
	public BitbucketInstallationService.BitbucketAppDescriptor process() throws ServiceException, StorageException {
		// Getting the resource through ResourceContext rather than with new lets the container
		// perform its injection on it, which installBitbucketApp needs in order to open the global
		// index.
		BitbucketInstallationService resource =
				resourceContext.getResource(BitbucketInstallationService.class);
		return resource.installBitbucketApp();
	}
}
