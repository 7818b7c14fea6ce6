/*
 * Uses the full request URI, query string included, as the ETag fragment, so different URIs give
 * different fragments.
 */
package com.melnevo.service.framework.cache.etag;

import com.melnevo.service.framework.IMelnevoServiceInfo;

import jakarta.ws.rs.container.ContainerRequestContext;

public class RequestContributor implements IETagContributor {

	@Override
	public String generateETagFragment(ContainerRequestContext requestContext, IMelnevoServiceInfo serviceInfo) {
		return requestContext.getUriInfo().getRequestUri().toString();
	}
}
