package com.melnevo.service.framework.impl.cache;

import com.melnevo.service.framework.IServiceProfiler;

import jakarta.annotation.Priority;
import jakarta.inject.Provider;
import jakarta.ws.rs.Priorities;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerResponseContext;
import jakarta.ws.rs.container.ContainerResponseFilter;
import jakarta.ws.rs.core.CacheControl;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.Response;

/**
 * {@link ContainerResponseFilter} that adds <code>Cache-Control</code>, <code>ETag</code>
 * headers to responses.
 */
@Priority(Priorities.HEADER_DECORATOR)
public class CacheControlFilter implements ContainerResponseFilter {

	/** The property for an etag. */
	public static final String ETAG_PROPERTY = "etag";

	/** The property for a cache control header. */
	public static final String CACHE_CONTROL_PROPERTY = "cache-control";

	/** The cache control. */
	private final CacheControl cacheControl;

	/**
	 * The service profiler.
	 */
	@Context
	private Provider<IServiceProfiler> serviceProfiler;

	/**
	 * Constructor.
	 */
	public CacheControlFilter(CacheControl cacheControl) {
		this.cacheControl = cacheControl;
	}

	@Override
	public void filter(ContainerRequestContext requestContext, ContainerResponseContext responseContext) {
		// When profiling, no-cache is set and neither a 200 status nor a request property overwrites it.
		if (serviceProfiler.get().isEnabled()) {
			// profiled responses may not be cached
			responseContext.getHeaders().putSingle(HttpHeaders.CACHE_CONTROL,
					CacheControlUtils.initNoCacheControl());
		} else {
			// Applied in this order, so a per-request Cache-Control property wins over the
			// annotation's value.
			if (responseContext.getStatus() == Response.Status.OK.getStatusCode()) {
				// override CC and ETag header with (possibly calculated) values from cache
				responseContext.getHeaders().putSingle(HttpHeaders.CACHE_CONTROL, cacheControl);
			}
			if (requestContext.getProperty(CACHE_CONTROL_PROPERTY) != null) {
				responseContext.getHeaders().putSingle(HttpHeaders.CACHE_CONTROL,
						requestContext.getProperty(CACHE_CONTROL_PROPERTY));
			}
		}
		// An ETag is only emitted when a request property carries one.
		if (requestContext.getProperty(ETAG_PROPERTY) != null) {
			responseContext.getHeaders().putSingle(HttpHeaders.ETAG, requestContext.getProperty(ETAG_PROPERTY));
		}
	}

}
