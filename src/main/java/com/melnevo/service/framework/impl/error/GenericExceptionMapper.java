package com.melnevo.service.framework.impl.error;

import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.Provider;

import org.eclipse.jetty.io.EofException;

/**
 * A generic handler for unmapped exceptions.
 * This handler logs Exceptions and outputs them as an internal server error.
 */
@Provider
public class GenericExceptionMapper extends ExceptionMapperBase<Throwable> {

	@Override
	public Response toResponse(Throwable e) {
		// A client disconnect gets no response body, and it is logged only at debug level.
		if (e instanceof EofException) {
			// This is thrown when the client aborts the connection.
			LOGGER.debug("Client unexpectedly terminated the connection.", e);
			return null;
		}
		// The message names the HTTP method and the full request URI so the failing call can be
		// found in the log.
		String message =
				"Critical error handling " + requestProvider.get().getMethod() + " request for '" + requestProvider.get().getUriInfo().getRequestUri() + "': " + e.getMessage();
		LOGGER.error(message, e);
		return buildResponse(Response.Status.INTERNAL_SERVER_ERROR, e);
	}
}
