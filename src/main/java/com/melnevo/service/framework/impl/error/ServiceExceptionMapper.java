package com.melnevo.service.framework.impl.error;

import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.Provider;

import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.handler.SolmeRioServiceHandler;

/**
 * Answers a {@link ServiceException} of the older service framework that a REST service throws (e.g. a
 * {@link org.solmerio.engine.service.error.BadRequestException}) with the status the older services get for it.
 */
@Provider
public class ServiceExceptionMapper extends ExceptionMapperBase<ServiceException> {

	@Override
	public Response toResponse(ServiceException e) {
		Response.Status status = SolmeRioServiceHandler.getStatus(e);
		logException(e, status);
		return buildResponse(status, e);
	}
}
