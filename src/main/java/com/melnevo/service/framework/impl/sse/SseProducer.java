package com.melnevo.service.framework.impl.sse;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.enterprise.context.Dependent;
import jakarta.enterprise.inject.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.sse.Sse;

/** Produces a {@link Sse} instance without requiring an ongoing SSE request. */
@ApplicationScoped
class SseProducer {
	/**
	 * Injected by JAX-RS, so Sse is available to CDI beans outside an SSE request.
	 */
	@Context
	Sse sse;

	@Produces
	@Dependent
	public Sse getSse() {
		return sse;
	}
}
