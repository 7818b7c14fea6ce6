package com.melnevo.service.framework.impl.filter.respone;

import jakarta.annotation.Priority;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerResponseContext;
import jakarta.ws.rs.container.ContainerResponseFilter;
import jakarta.ws.rs.ext.Provider;

import java.io.IOException;

/**
 * A Content-Encoding header of "identity" indicates that the response is not compressed.
 * This filter removes the Content-Encoding header if it was set to "identity".
 */
@Priority(2999)
@Provider
public class ContentEncodingIdentityRemoveFilter implements ContainerResponseFilter {

	@Override
	public void filter(ContainerRequestContext containerRequestContext,
			ContainerResponseContext containerResponseContext) throws IOException {

		String contentType = containerResponseContext.getHeaderString("Content-Encoding");
		// Only the exact lowercase value "identity" matches; other casings, added parameters or a
		// list such as "identity, gzip" leave the header in place. A missing header gives null,
		// and the constant-first equals then returns false.
		if ("identity".equals(contentType)) {
			// Removes every value stored under this header name, not just the "identity" entry.
			containerResponseContext.getHeaders().remove("Content-Encoding");
		}
	}
}
