/*
 * Normalizes the Content-Encoding and Content-Length headers of a response. Its priority is one
 * below HEADER_DECORATOR, and JAX-RS applies response filters in descending priority order, so it
 * runs after the filters at HEADER_DECORATOR.
 */
package com.melnevo.service.framework.impl.filter.respone;

import jakarta.annotation.Priority;
import jakarta.ws.rs.Priorities;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerResponseContext;
import jakarta.ws.rs.container.ContainerResponseFilter;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.ext.Provider;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Removes the Content-Encoding header if it is identity. Removes the Content-Length header if a Content-Encoding other
 * than identity is set.
 */
@Provider
@Priority(Priorities.HEADER_DECORATOR - 1)
public class ContentEncodingAndContentLengthFilter implements ContainerResponseFilter {

	private static final Logger LOGGER = LogManager.getLogger();

	@Override
	public void filter(ContainerRequestContext requestContext, ContainerResponseContext responseContext)
			throws IOException {
		// Several header values come back joined by commas, so the identity branch matches only a
		// single value spelled exactly in lower case.
		String encoding = responseContext.getHeaderString(HttpHeaders.CONTENT_ENCODING);
		if ("identity".equals(encoding)) {
			responseContext.getHeaders().remove(HttpHeaders.CONTENT_ENCODING);
		} else if (!StringUtils.isEmpty(encoding) && responseContext.getHeaders().containsKey(HttpHeaders.CONTENT_LENGTH)) {
			LOGGER.warn("Content-Length was set without specifying Content-Encoding: " + "identity");
			responseContext.getHeaders().remove(HttpHeaders.CONTENT_LENGTH);
		}
	}
}
