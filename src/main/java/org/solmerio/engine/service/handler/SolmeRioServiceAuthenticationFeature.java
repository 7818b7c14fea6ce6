package org.solmerio.engine.service.handler;

import com.melnevo.service.framework.impl.authentication.AuthenticationFilter;

import jakarta.annotation.Priority;
import jakarta.ws.rs.Priorities;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.DynamicFeature;
import jakarta.ws.rs.container.ResourceInfo;
import jakarta.ws.rs.core.FeatureContext;
import jakarta.ws.rs.ext.Provider;

import java.io.IOException;

import org.solmerio.engine.service.base.ASolmeRioAnonymousService;

/**
 * Authenticates the requests that the {@link SolmeRioServiceHandler} takes, unless the service that answers them is
 * marked {@link ASolmeRioAnonymousService}; the handler's own methods need no login.
 */
@Provider
public class SolmeRioServiceAuthenticationFeature implements DynamicFeature {

	@Override
	public void configure(ResourceInfo resourceInfo, FeatureContext context) {
		if (resourceInfo.getResourceClass() == SolmeRioServiceHandler.class) {
			context.register(ServiceAuthenticationFilter.class);
		}
	}

	/** The {@link AuthenticationFilter} of the requests to services that are not anonymous. */
	@Priority(Priorities.AUTHENTICATION)
	public static class ServiceAuthenticationFilter extends AuthenticationFilter {

		@Override
		public void filter(ContainerRequestContext requestContext) throws IOException {
			Class<?> service = SolmeRioServiceHandler.getService(requestContext.getUriInfo());
			if (service == null || !service.isAnnotationPresent(ASolmeRioAnonymousService.class)) {
				super.filter(requestContext);
			}
		}
	}
}
