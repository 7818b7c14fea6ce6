package com.melnevo.service.framework.cache.etag;

import com.melnevo.service.framework.IMelnevoServiceInfo;

import jakarta.ws.rs.container.ContainerRequestContext;

/** ETAG Contributor that takes the configured base URL into account. */
@SuppressWarnings("UnusedDeclaration")
public class BaseUrlContributor implements IETagContributor {

	/**
	 * Responses that embed absolute links differ per base URI, so the base URI becomes part of the
	 * ETag.
	 */
	@Override
	public String generateETagFragment(ContainerRequestContext requestContext, IMelnevoServiceInfo serviceInfo) {
		return serviceInfo.getRequestBaseUri().toString();
	}
}
