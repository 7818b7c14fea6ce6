package com.melnevo.service.framework.impl.sse;

import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.core.Feature;
import jakarta.ws.rs.core.FeatureContext;
import jakarta.ws.rs.ext.Provider;

/**
 * Registers SSE support and the SSE-related response filters.
 */
@Provider
public class SseFeature implements Feature {
	@Override
	public boolean configure(FeatureContext context) {
		// Returns false if already enabled, so repeated configuration does not register the
		// filters twice.
		if (context.getConfiguration().isEnabled(getClass())) {
			return false;
		}

		context.register(org.glassfish.jersey.media.sse.SseFeature.class);
		context.register(SseDetectionFilter.class);
		// The decoration filter reads the detection result, so both must be registered together.
		context.register(SseHeaderDecorationFilter.class);
		return true;
	}

	/** Tells whether the given request processes an SSE response. */
	public static boolean isSseResponse(ContainerRequestContext requestContext) {
		return SseDetectionFilter.isSseResponse(requestContext);
	}
}
