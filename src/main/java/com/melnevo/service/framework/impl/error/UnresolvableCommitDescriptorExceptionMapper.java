/*
 * Maps an unresolvable commit descriptor to 404 Not Found. It first logs the exception through the
 * base class, which skips HEAD requests with 404 and applies any method-level log level override.
 */
package com.melnevo.service.framework.impl.error;

import com.melnevo.core.utils.UnresolvableCommitDescriptorException;

import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.Provider;

/**
 * Logs {@link UnresolvableCommitDescriptorException}'s and maps them to a 404 Not Found response.
 */
@Provider
public class UnresolvableCommitDescriptorExceptionMapper
		extends ExceptionMapperBase<UnresolvableCommitDescriptorException> {

	@Override
	public Response toResponse(UnresolvableCommitDescriptorException e) {
		Response.Status status = Response.Status.NOT_FOUND;
		logException(e, status);
		return buildResponse(status, e);
	}

}
