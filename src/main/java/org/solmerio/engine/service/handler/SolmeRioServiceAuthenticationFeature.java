package org.solmerio.engine.service.handler;

import com.melnevo.core.user.User;
import com.melnevo.service.framework.IStaticServiceContext;
import com.melnevo.service.framework.impl.authentication.AuthenticationFilter;
import com.melnevo.service.framework.impl.authentication.BasicSecurityContext;

import jakarta.annotation.Priority;
import jakarta.ws.rs.Priorities;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.DynamicFeature;
import jakarta.ws.rs.container.ResourceInfo;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.FeatureContext;
import jakarta.ws.rs.ext.Providers;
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

	/**
	 * The {@link AuthenticationFilter} of the requests to services that are not anonymous; an anonymous service gets
	 * the user of a request that logs in.
	 */
	@Priority(Priorities.AUTHENTICATION)
	public static class ServiceAuthenticationFilter extends AuthenticationFilter {

		@Context
		private IStaticServiceContext staticServiceContext;

		@Context
		private Providers providers;

		@Override
		public void filter(ContainerRequestContext requestContext) throws IOException {
			Class<?> service = SolmeRioServiceHandler.getService(requestContext.getUriInfo());
			if (service == null || !service.isAnnotationPresent(ASolmeRioAnonymousService.class)) {
				super.filter(requestContext);
				return;
			}
			User user = getOrAuthenticateUser(requestContext, staticServiceContext, providers);
			if (user != null) {
				requestContext.setSecurityContext(new BasicSecurityContext(user));
			}
		}
	}
}
