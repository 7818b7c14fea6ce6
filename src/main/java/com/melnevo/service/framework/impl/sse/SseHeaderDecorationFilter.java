package com.melnevo.service.framework.impl.sse;

import jakarta.annotation.Priority;
import jakarta.ws.rs.Priorities;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerResponseContext;
import jakarta.ws.rs.container.ContainerResponseFilter;

import java.io.IOException;

/**
 * Sets additional headers on SSE responses. Reverse proxies like nginx are known to implement buffering.
 * For SSE this can create strange effects as clients would only receive updates when the response is finished.
 */
@Priority(Priorities.HEADER_DECORATOR)
class SseHeaderDecorationFilter implements ContainerResponseFilter {

	private static final String X_ACCEL_BUFFERING_HEADER = "X-Accel-Buffering";

	@Override
	public void filter(ContainerRequestContext requestContext, ContainerResponseContext responseContext)
			throws IOException {
		// This relies on SseDetectionFilter having run first, which requires it to execute before
		// this filter in the response chain.
		if (SseFeature.isSseResponse(requestContext)) {
			// Disables proxy buffering such as nginx's so events reach clients immediately.
			responseContext.getHeaders().add(X_ACCEL_BUFFERING_HEADER, "no");
		}
	}
}
