package com.melnevo.service.version;

import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authentication.RequiresNoLogin;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.container.ResourceContext;
import jakarta.ws.rs.core.Context;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * Returns the information about the service API that the IDE clients and remote backup imports read when they
 * connect ({@code api/version}). {@link LegacyServiceApiInfoService} keeps the old URL of this service.
 */
@Path("api/version")
public class ServiceApiInfoService extends ApiBase {

	@Context
	private ResourceContext resourceContext;

	/** Returns information about the current service API. */
	@GET
	@Operation(summary = "Get API version", description = "Returns information about the service API.")
	@RequiresNoLogin
	public ServiceApiInfo getApiVersion() throws StorageException {
		return resourceContext.getResource(LegacyServiceApiInfoService.class).getApiVersion();
	}
}
