/*
 * Adds a UTF-8 charset parameter to the Content-Type of text responses that do not already name
 * one, and leaves text/javascript and non-text types as they are.
 */
package com.melnevo.service.framework.impl.filter.respone;

import com.melnevo.core.rest.MoreMediaTypes;

import jakarta.annotation.Priority;
import jakarta.ws.rs.Priorities;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerResponseContext;
import jakarta.ws.rs.container.ContainerResponseFilter;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.ext.Provider;

import java.nio.charset.StandardCharsets;

@Provider
@Priority(Priorities.HEADER_DECORATOR)
public class CharsetResponseFilter implements ContainerResponseFilter {

	@Override
	public void filter(ContainerRequestContext request, ContainerResponseContext response) {
		MediaType responseMediaType = response.getMediaType();
		if (responseMediaType != null && responseMediaType.getType().equals(MediaType.TEXT_PLAIN_TYPE.getType()) &&
				// We do NOT set a character set for content-type text/javascript.
				!responseMediaType.getSubtype().equals(MoreMediaTypes.TEXT_JAVASCRIPT_TYPE.getSubtype()) &&
				!responseMediaType.getParameters().containsKey(MediaType.CHARSET_PARAMETER)) {
			response.getHeaders()
					.putSingle(HttpHeaders.CONTENT_TYPE, responseMediaType.withCharset(StandardCharsets.UTF_8.name()));
		}
	}
}
