/*
 * Lets the injected service profiler finish profiling the current request and append its results
 * to each outgoing response.
 */
package com.melnevo.service.framework.impl.filter.respone;

import com.melnevo.service.framework.IServiceProfiler;

import jakarta.annotation.Priority;
import jakarta.ws.rs.Priorities;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerResponseContext;
import jakarta.ws.rs.container.ContainerResponseFilter;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.ext.Provider;

@Provider
@Priority(Priorities.HEADER_DECORATOR)
public class ServiceProfilingSupportFilter implements ContainerResponseFilter {

	@Context
	private IServiceProfiler serviceProfiler;

	@Override
	public void filter(ContainerRequestContext requestContext, ContainerResponseContext response) {
		serviceProfiler.finishProfilingAndAppendResults(response);
	}

}
