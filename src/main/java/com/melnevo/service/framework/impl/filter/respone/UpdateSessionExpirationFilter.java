/*
 * After each request, asks the authentication request handler held by the static service context
 * to update the session expiration on the response. At AUTHENTICATION priority it runs after the
 * HEADER_DECORATOR filters, because JAX-RS applies response filters in descending priority order.
 */
package com.melnevo.service.framework.impl.filter.respone;

import com.melnevo.service.framework.IStaticServiceContext;
import com.melnevo.service.framework.impl.util.ForwardedHeaderUtils;

import jakarta.annotation.Priority;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.Priorities;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerResponseContext;
import jakarta.ws.rs.container.ContainerResponseFilter;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.ext.Provider;

import java.net.URI;

import org.solmerio.engine.persistence.store.StorageException;

@Provider
@Priority(Priorities.AUTHENTICATION)
public class UpdateSessionExpirationFilter implements ContainerResponseFilter {

	@Context
	private IStaticServiceContext staticServiceContext;

	@SuppressWarnings("hiding")
	@Override
	public void filter(ContainerRequestContext requestContext, ContainerResponseContext response) {
		try {
			// The base URI comes from ForwardedHeaderUtils and is passed on together with both
			// contexts.
			URI baseUri = ForwardedHeaderUtils.getBaseUri(requestContext);
			staticServiceContext.getAuthenticationRequestHandler()
					.updateSessionExpiration(requestContext, response, baseUri);
		} catch (StorageException e) {
			throw new InternalServerErrorException(e);
		}
	}

}
