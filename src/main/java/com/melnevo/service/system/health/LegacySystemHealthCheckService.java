/*
 * Provides a hidden legacy health-check GET route that needs no login. It forwards the requested
 * check names and the critical-only flag to SystemHealthCheckService and returns that service's
 * result as plain text.
 */
package com.melnevo.service.system.health;

import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authentication.RequiresNoLogin;
import com.melnevo.service.framework.util.LegacyApiUtils;
import com.melnevo.service.framework.versioning.LegacyApi;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.container.ResourceContext;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;

/** Endpoint for retrieving system health state. */
@Hidden
@LegacyApi
@Path("/health-check")
public class LegacySystemHealthCheckService extends ApiBase {

	/**
	 * Source of the container-managed SystemHealthCheckService used per request.
	 */
	@Context
	private ResourceContext resourceContext;

	/**
	 * Repeated check query parameters bind to the list in request order. With none given, JAX-RS
	 * supplies an empty list, and a missing critical-only binds to false.
	 */
	@GET
	@Operation(summary = "Get system health status", description = "Retrieves a log of system health status information.")
	@RequiresNoLogin(description = "No login required to perform monitoring.")
	public Response getHealthStatus(
			@Parameter(description = "List of system health checks to perform") @QueryParam("check") List<String> checkParameters,
			@Parameter(description = "Determines if only critical health check entries should be returned") @QueryParam("critical-only") boolean criticalOnly)
			throws StorageException {
		SystemHealthCheckService systemHealthCheckService = resourceContext.getResource(SystemHealthCheckService.class);
		// LegacyApiUtils.plainText wraps the delegate's result into the Response, so the status
		// text is returned as plain text rather than a serialized object.
		return LegacyApiUtils.plainText(systemHealthCheckService.getHealthStatus(checkParameters, criticalOnly));
	}
}
