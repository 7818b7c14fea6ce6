package com.melnevo.service.framework.impl.cache;

import com.google.common.hash.Hashing;
import com.melnevo.service.framework.IMelnevoServiceInfo;
import com.melnevo.service.framework.cache.Cache;
import com.melnevo.service.framework.cache.etag.IETagContributor;

import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerRequestFilter;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.EntityTag;
import jakarta.ws.rs.core.Response;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Calculates the ETag of a request from the {@link IETagContributor}s of its {@link Cache} annotation. If the
 * {@code If-None-Match} header of the request matches it, the request is answered with {@code 304 Not Modified};
 * otherwise the ETag is sent with the response.
 */
public class ETagRevalidationFilter implements ContainerRequestFilter {

	/** The contributors to the ETag. */
	private final List<IETagContributor> contributors = new ArrayList<>();

	/** The service info of the current request. */
	@Context
	private IMelnevoServiceInfo serviceInfo;

	/** Constructor. */
	public ETagRevalidationFilter(Cache cache) {
		for (Class<? extends IETagContributor> contributorClass : cache.eTagContributors()) {
			try {
				contributors.add(contributorClass.getDeclaredConstructor().newInstance());
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException("Cannot create ETag contributor " + contributorClass.getName(), e);
			}
		}
	}

	@Override
	public void filter(ContainerRequestContext requestContext) {
		List<String> fragments = new ArrayList<>();
		try {
			for (IETagContributor contributor : contributors) {
				fragments.add(contributor.generateETagFragment(requestContext, serviceInfo));
			}
		} catch (WebApplicationException e) {
			throw e;
		} catch (Exception e) {
			throw new InternalServerErrorException("Could not calculate the ETag: " + e.getMessage(), e);
		}
		EntityTag etag = new EntityTag(
				Hashing.murmur3_128().hashString(String.join("|", fragments), StandardCharsets.UTF_8).toString());
		requestContext.setProperty(CacheControlFilter.ETAG_PROPERTY, etag);

		Response.ResponseBuilder notModified = requestContext.getRequest().evaluatePreconditions(etag);
		if (notModified != null) {
			requestContext.abortWith(notModified.build());
		}
	}
}
