/*
 * Builds a CriticalEventLogger for each injection from the current request context and the shared
 * static service context, then hands the request context back to its factory.
 */
package com.melnevo.service.framework.impl.factory;

import com.melnevo.service.framework.IStaticServiceContext;
import com.melnevo.service.framework.impl.logging.CriticalEventLogger;
import com.melnevo.service.framework.logging.ICriticalEventLogger;

import jakarta.inject.Inject;
import jakarta.ws.rs.container.ContainerRequestContext;

import org.glassfish.hk2.api.Factory;

/** Supplies a request-scoped {@link ICriticalEventLogger}. */
public class CriticalEventLoggerFactory implements Factory<ICriticalEventLogger> {

	@Inject
	private Factory<ContainerRequestContext> requestContextFactory;

	@Inject
	private IStaticServiceContext staticServiceContext;

	@Override
	public ICriticalEventLogger provide() {
		ContainerRequestContext context = requestContextFactory.provide();
		try {
			return new CriticalEventLogger(context, staticServiceContext);
		} finally {
			// Runs whether the constructor returns or throws, so the context taken from the
			// factory is handed back on both paths.
			requestContextFactory.dispose(context);
		}
	}

	@Override
	public void dispose(ICriticalEventLogger instance) {
		// nothing to dispose
	}
}
