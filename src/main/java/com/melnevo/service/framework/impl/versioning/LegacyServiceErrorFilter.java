package com.melnevo.service.framework.impl.versioning;

import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerRequestFilter;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A ContainerRequestFilter that logs an error message on every request it filters, stating that the invoked service
 * (method and path) is deprecated.
 */
public class LegacyServiceErrorFilter implements ContainerRequestFilter {

	/**
	 * The no-argument getLogger names the logger after this class.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	@Override
	public void filter(ContainerRequestContext requestContext) throws IOException {
		// Logs only and never calls abortWith, so the request still reaches the service; the
		// warning is written again for every call, not once per endpoint.
		LOGGER.error("Service " + requestContext.getMethod() + " " + requestContext.getUriInfo().getPath()
				+ " is deprecated and will be removed in a future version of Melnevo. Please refer to the API Reference for alternatives.");
	}
}
