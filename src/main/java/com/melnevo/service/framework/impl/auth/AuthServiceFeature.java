package com.melnevo.service.framework.impl.auth;

import com.melnevo.service.framework.authentication.RequiresNoLogin;
import com.melnevo.service.framework.authorization.RequiresNoPermission;
import com.melnevo.service.framework.impl.authentication.AuthenticationFilter;
import com.melnevo.service.framework.impl.authorization.AuthorizationCheckFilter;
import com.melnevo.service.framework.util.ServiceAnnotationUtils;

import jakarta.ws.rs.container.DynamicFeature;
import jakarta.ws.rs.container.ResourceInfo;
import jakarta.ws.rs.core.FeatureContext;
import jakarta.ws.rs.ext.Provider;

import java.util.Optional;

import org.glassfish.jersey.server.wadl.processor.OptionsMethodProcessor;

/**
 * {@link DynamicFeature} used to set up the first filter in the JAX RS request chain for all resources that is: if the
 * resource is not annotated with {@link RequiresNoLogin}, we register a {@link AuthenticationFilter}
 * which takes care of authenticating the request. If the resource needs a certain access (not annotated with {@link RequiresNoPermission}),
 * we add a second filter, namely {@link AuthorizationCheckFilter} to the
 * chain.
 */
@Provider
public class AuthServiceFeature implements DynamicFeature {

	/**
	 * Runs once per resource method at startup, not per request, so the filters are attached only
	 * to the methods that need them.
	 */
	@Override
	public void configure(ResourceInfo resourceInfo, FeatureContext ctx) {
		// Jersey's generated OPTIONS handlers get neither filter, so OPTIONS requests are answered
		// without a login.
		if (isJerseyOptionsMethodProcessor(resourceInfo)) {
			// The Jersey Options Method processor is skipped
			return;
		}

		Optional<RequiresNoLogin> anonymousServiceAnnotation = ServiceAnnotationUtils
				.getMethodAnnotation(resourceInfo, RequiresNoLogin.class);
		// A method that needs no login gets no filters at all, so no permission check runs on it
		// either.
		if (anonymousServiceAnnotation.isPresent()) {
			return;
		}

		// Authentication is attached before the permission check is considered, so any method
		// needing a permission is always authenticated first.
		ctx.register(AuthenticationFilter.class);

		Optional<RequiresNoPermission> noPermissionNeededAnnotation = ServiceAnnotationUtils
				.getMethodAnnotation(resourceInfo, RequiresNoPermission.class);
		// Logged-in access is enough here, so only authentication is attached.
		if (noPermissionNeededAnnotation.isPresent()) {
			return;
		}

		ctx.register(AuthorizationCheckFilter.class);
	}

	/**
	 * Matches by class-name prefix so that nested and generated classes of OptionsMethodProcessor
	 * match as well.
	 */
	public static boolean isJerseyOptionsMethodProcessor(ResourceInfo resourceInfo) {
		return resourceInfo.getResourceClass().getName().startsWith(OptionsMethodProcessor.class.getName());
	}
}
