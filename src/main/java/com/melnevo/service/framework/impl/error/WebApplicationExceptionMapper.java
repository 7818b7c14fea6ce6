package com.melnevo.service.framework.impl.error;

import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.Provider;

/**
 * Logs {@link WebApplicationException}s (e.g. a 404 for an unknown path or a 400 for a bad request) and answers with
 * their status. Error statuses get the error page of {@link ExceptionMapperBase}; other responses (e.g. redirects) and
 * responses that already carry a body are returned as thrown.
 */
@Provider
public class WebApplicationExceptionMapper extends ExceptionMapperBase<WebApplicationException> {

	@Override
	public Response toResponse(WebApplicationException e) {
		Response response = e.getResponse();
		Response.Status status = Response.Status.fromStatusCode(response.getStatus());
		if (status == null || response.hasEntity()) {
			return response;
		}
		logException(e, status);
		if (!ERROR_STATUS_FAMILIES.contains(status.getFamily())) {
			return response;
		}
		return buildResponse(status, e);
	}
}
