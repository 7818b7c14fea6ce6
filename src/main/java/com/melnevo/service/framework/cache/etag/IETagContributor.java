package com.melnevo.service.framework.cache.etag;

import com.melnevo.service.framework.IMelnevoServiceInfo;

import jakarta.ws.rs.container.ContainerRequestContext;

/**
 * Implementations of this class define how {@link com.melnevo.service.framework.cache.Cache} related ETAG headers in
 * HTTP responses are calculated.
 */
public interface IETagContributor {

	/**
	 * Generates an ETag fragment for a given request. The fragment can relate to different parts or aspects and must be
	 * unique among a set of distinguishable responses.
	 */
	String generateETagFragment(ContainerRequestContext requestContext, IMelnevoServiceInfo serviceInfo)
			throws Exception;

}
