package com.melnevo.service.framework.impl.cache;

import jakarta.annotation.Priority;
import jakarta.ws.rs.Priorities;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerRequestFilter;
import jakarta.ws.rs.core.MultivaluedMap;
import jakarta.ws.rs.ext.Provider;

import java.io.IOException;
import java.util.List;

/**
 * Augments any request that does not specify a value for the <code>Accept-Encoding</code> header to accept
 * any encoding.
 */
@Provider
@Priority(Priorities.HEADER_DECORATOR)
public class AcceptEncodingAugmenter implements ContainerRequestFilter {

	@Override
	public void filter(ContainerRequestContext requestContext) throws IOException {
		MultivaluedMap<String, String> headers = requestContext.getHeaders();
		// Only adds the header when absent; a client-sent value, even empty, is left as is.
		headers.putIfAbsent("Accept-Encoding", List.of("*"));
	}
}
