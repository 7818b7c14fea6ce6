/*
 * Answers an invalid analysis profile with 400 Bad Request through the shared base response
 * builder, without logging the exception.
 */
package com.melnevo.service.framework.impl.error;

import com.melnevo.core.analysis.configuration.InvalidAnalysisProfileException;

import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.Provider;

/**
 * Maps {@link InvalidAnalysisProfileException}'s to a 400 Bad Request response.
 */
@Provider
public class InvalidAnalysisProfileExceptionMapper extends ExceptionMapperBase<InvalidAnalysisProfileException> {

	@Override
	public Response toResponse(InvalidAnalysisProfileException e) {
		return buildResponse(Response.Status.BAD_REQUEST, e);
	}
}
