package com.melnevo.service.framework.impl.error;

import com.melnevo.service.metrics.treemap.builder.TreeMapBuilderException;

import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.Provider;

/**
 * Maps {@link TreeMapBuilderException}s to a 400 Bad Request response: the treemap's query or metric can't be used.
 */
@Provider
public class TreeMapBuilderExceptionMapper extends ExceptionMapperBase<TreeMapBuilderException> {

	@Override
	public Response toResponse(TreeMapBuilderException e) {
		return buildResponse(Response.Status.BAD_REQUEST, e);
	}
}
