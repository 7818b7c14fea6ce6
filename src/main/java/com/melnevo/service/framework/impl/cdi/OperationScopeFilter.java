/*
 * Opens the operation scope when a request arrives, before resource matching, and destroys it when
 * the response filter runs. Operation-scoped beans therefore live for a single request/response
 * cycle. Both filter methods work on the one injected scope context, in that order.
 */
package com.melnevo.service.framework.impl.cdi;

import com.melnevo.core.cdi.OperationScoped;
import com.melnevo.core.cdi.scope.CustomScopeContext;
import com.melnevo.core.cdi.scope.Scoped;

import jakarta.annotation.Priority;
import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerRequestFilter;
import jakarta.ws.rs.container.ContainerResponseContext;
import jakarta.ws.rs.container.ContainerResponseFilter;
import jakarta.ws.rs.container.PreMatching;
import jakarta.ws.rs.ext.Provider;

import java.io.IOException;

/**
 * Responsible for activating the {@link OperationScoped} scope.
 */
@Provider
@PreMatching
@Priority(999)
@ApplicationScoped
public class OperationScopeFilter implements ContainerRequestFilter, ContainerResponseFilter {

	@Inject
	@Scoped(OperationScoped.class)
	private CustomScopeContext operationContext;

	@Override
	public void filter(ContainerRequestContext containerRequestContext) throws IOException {
		// Pre-matching makes the scope active before any resource or later filter resolves an
		// operation-scoped bean.
		operationContext.activate();
	}

	@Override
	public void filter(ContainerRequestContext containerRequestContext,
					   ContainerResponseContext containerResponseContext) throws IOException {
		// Ending the scope here releases the operation-scoped instances once the response has been
		// produced.
		operationContext.destroy();
	}
}
