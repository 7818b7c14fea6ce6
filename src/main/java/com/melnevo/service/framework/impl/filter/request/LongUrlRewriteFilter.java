package com.melnevo.service.framework.impl.filter.request;

import jakarta.annotation.Priority;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerRequestFilter;
import jakarta.ws.rs.container.PreMatching;
import jakarta.ws.rs.ext.Provider;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

import org.solmerio.lib.commons.string.StringUtils;

/**
 * Fixes URLs that are too long. Such requests are sent as form-encoded POST
 * requests with the query parameters in the body and the original method in the
 * {@value #X_ORIGINAL_METHOD_HEADER} header. We need to switch them back to
 * normal URI parameters and the original method.
 */
@Provider
@PreMatching
@Priority(999)
public class LongUrlRewriteFilter implements ContainerRequestFilter {

	private static final String X_ORIGINAL_METHOD_HEADER = "X-Original-Method";

	@Override
	public void filter(ContainerRequestContext requestContext) throws IOException {
		// Only requests meeting every condition in isShortenedUrlRequest are touched; all others
		// pass through unchanged.
		if (isShortenedUrlRequest(requestContext)) {
			String queryString = getQueryString(requestContext);

			// The query string has to be read first, because rewriting discards the entity stream
			// it comes from.
			rewriteRequestContext(requestContext, queryString);
		}
	}

	private static void rewriteRequestContext(ContainerRequestContext requestContext, String queryString) {
		// The body held the query parameters and is already consumed, so it is cleared so that
		// later stages do not treat it as a payload.
		requestContext.setEntityStream(null);
		// The header is known to be present, because isShortenedUrlRequest requires it before
		// rewriting.
		requestContext.setMethod(requestContext.getHeaderString(X_ORIGINAL_METHOD_HEADER));
		// The form body is taken as an already encoded query, e.g. a=1&b=2, and replaces the
		// query, which was empty.
		requestContext.setRequestUri(requestContext.getUriInfo().getRequestUriBuilder().replaceQuery(queryString).build());
	}

	private static String getQueryString(ContainerRequestContext requestContext) throws IOException {
		try (InputStream entityStream = requestContext.getEntityStream()) {
			// The whole body is read into memory and decoded as UTF-8.
			return new String(entityStream.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private static boolean isShortenedUrlRequest(ContainerRequestContext requestContext) {
		// The Content-Type must equal the form type exactly, so a value with a charset suffix does
		// not match; a request that already has a query is left alone.
		return "POST".equalsIgnoreCase(requestContext.getMethod()) && requestContext.hasEntity()
				&& requestContext.getHeaders().getOrDefault("Content-Type", Collections.emptyList())
				.contains("application/x-www-form-urlencoded") && requestContext.getHeaders()
				.containsKey(X_ORIGINAL_METHOD_HEADER) && StringUtils.isEmpty(requestContext.getUriInfo().getRequestUri().getQuery());
	}

}
