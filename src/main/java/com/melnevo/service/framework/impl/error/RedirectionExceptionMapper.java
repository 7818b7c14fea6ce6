package com.melnevo.service.framework.impl.error;

import jakarta.ws.rs.RedirectionException;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;
import jakarta.ws.rs.ext.Provider;

/**
 * Maps a {@link RedirectionException} to the {@link Response} available via
 * {@link RedirectionException#getResponse()}.
 */
@Provider
public class RedirectionExceptionMapper implements ExceptionMapper<RedirectionException> {
	@Override
	public Response toResponse(RedirectionException exception) {
		// The response carried by the exception is returned unchanged, including its status and
		// Location header.
		return exception.getResponse();
	}
}
