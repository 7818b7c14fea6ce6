/*
 * Records per request whether the response media type is compatible with the server-sent event
 * type, and offers a static lookup for later filters. JAX-RS runs response filters in descending
 * priority. So this USER-priority filter runs before the HEADER_DECORATOR-priority
 * SseHeaderDecorationFilter, which reads the result.
 */
package com.melnevo.service.framework.impl.sse;

import jakarta.annotation.Priority;
import jakarta.ws.rs.Priorities;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerResponseContext;
import jakarta.ws.rs.container.ContainerResponseFilter;
import jakarta.ws.rs.core.MediaType;

import java.io.IOException;

/**
 * Tries to detect if a {@link jakarta.ws.rs.core.MediaType#SERVER_SENT_EVENTS SSE} response is being sent.
 * Results are stored in {@link ContainerRequestContext#setProperty property storage} for later access.
 */
@Priority(Priorities.USER)
class SseDetectionFilter implements ContainerResponseFilter {

	/**
	 * The class name prefix keeps this property key apart from other request properties.
	 */
	private static final String PROPERTY_NAME = SseDetectionFilter.class.getName() + ".isSseResponse";

	@Override
	public void filter(ContainerRequestContext requestContext, ContainerResponseContext responseContext)
			throws IOException {
		boolean sse = MediaType.SERVER_SENT_EVENTS_TYPE.isCompatible(responseContext.getMediaType());
		requestContext.setProperty(PROPERTY_NAME, sse);
	}

	public static boolean isSseResponse(ContainerRequestContext requestContext) {
		Boolean sse = (Boolean) requestContext.getProperty(PROPERTY_NAME);
		// A missing property means the lookup ran before this filter for the request. An exception
		// is thrown here rather than treating the response as non-SSE.
		if (sse == null) {
			throw new IllegalStateException("SSE type detection did not run for %s".formatted(requestContext.getRequest()));
		}
		return sse;
	}
}
