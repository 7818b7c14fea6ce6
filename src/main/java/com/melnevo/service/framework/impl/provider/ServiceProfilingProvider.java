/*
 * Creates a ServiceProfilingSupport for each request and attaches it to the request context in a
 * pre-matching filter, so its start time is taken before resource matching and before
 * post-matching filters such as ServiceInfoProvider run.
 */
package com.melnevo.service.framework.impl.provider;

import com.melnevo.service.framework.IServiceProfiler;
import com.melnevo.service.framework.impl.factory.ServiceProfilingFactory;

import jakarta.annotation.Priority;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerRequestFilter;
import jakarta.ws.rs.container.PreMatching;
import jakarta.ws.rs.ext.Provider;

/**
 * Provider that injects a {@link IServiceProfiler} into the JAX-RS internals.
 */
@Provider
@PreMatching
@Priority(2)
public class ServiceProfilingProvider implements ContainerRequestFilter {
	@Override
	public void filter(ContainerRequestContext requestContext) {
		IServiceProfiler serviceProfiler = new ServiceProfilingSupport(requestContext);
		ServiceProfilingFactory.attachTo(requestContext, serviceProfiler);
	}
}
