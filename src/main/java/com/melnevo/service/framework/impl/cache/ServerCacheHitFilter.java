package com.melnevo.service.framework.impl.cache;

import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerRequestFilter;
import jakarta.ws.rs.core.CacheControl;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.Response;

import java.util.List;
import java.util.Map;

/**
 * Answers requests to cached resources from the responses stored by {@link ServerCacheInterceptor}, as long as they
 * have not expired. A request whose {@code If-None-Match} header matches the ETag of the stored response is answered
 * with {@code 304 Not Modified}.
 */
public class ServerCacheHitFilter implements ContainerRequestFilter {

	@Override
	public void filter(ContainerRequestContext requestContext) {
		CacheEntry entry = ServerCacheInterceptor.lookup(requestContext);
		if (entry == null) {
			return;
		}
		ServerCacheInterceptor.markAsCachedResponse(requestContext);
		CacheControl cacheControl = new CacheControl();
		cacheControl.setMaxAge(Math.max(0, entry.getExpirationInSeconds()));
		requestContext.setProperty(CacheControlFilter.CACHE_CONTROL_PROPERTY, cacheControl);
		requestContext.setProperty(CacheControlFilter.ETAG_PROPERTY, entry.getEtag());

		Response.ResponseBuilder notModified = requestContext.getRequest().evaluatePreconditions(entry.getEtag());
		if (notModified != null) {
			requestContext.abortWith(notModified.build());
			return;
		}
		Response.ResponseBuilder response = Response.ok(entry.getResponse());
		for (Map.Entry<String, List<Object>> header : entry.getHeaders().entrySet()) {
			if (!HttpHeaders.CACHE_CONTROL.equalsIgnoreCase(header.getKey())) {
				header.getValue().forEach(value -> response.header(header.getKey(), value));
			}
		}
		requestContext.abortWith(response.build());
	}
}
