/*
 * Authenticates each request by asking the static service context's authentication request handler
 * for a user. On success it wraps that user in a BasicSecurityContext and records user access and
 * user-agent statistics. On failure, HTML clients get a 303 redirect to the SSO or login page with
 * an SSO cookie, and other clients get a 401 built by ExceptionMapperBase, plus an optional Bearer
 * challenge. getUser later reads the user back from that security context, and
 * getOrAuthenticateUser reuses it or authenticates again. The fields are filled by JAX-RS @Context
 * injection before filter runs.
 */
package com.melnevo.service.framework.impl.authentication;

import com.melnevo.core.authenticate.SSORequestCookieHandler;
import com.melnevo.core.user.User;
import com.melnevo.core.utils.HttpRequestUtils;
import com.melnevo.service.framework.IServiceStatisticsRecorder;
import com.melnevo.service.framework.IStaticServiceContext;
import com.melnevo.service.framework.impl.error.ExceptionMapperBase;
import com.melnevo.service.framework.impl.logging.ServiceLogHandlerUtils;
import com.melnevo.service.framework.impl.util.ForwardedHeaderUtils;
import com.melnevo.service.framework.impl.util.JaxRsFormDataProvider;

import jakarta.annotation.Priority;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.NotAuthorizedException;
import jakarta.ws.rs.Priorities;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerRequestFilter;
import jakarta.ws.rs.container.ResourceInfo;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.NewCookie;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.SecurityContext;
import jakarta.ws.rs.ext.Providers;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.net.UrlUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.Nullable;

/**
 * A {@link ContainerRequestFilter} that authenticates the request and, if no valid user could be found, redirects
 * HTML clients to the login page and answers other clients with {@code 401}.
 */
@Priority(Priorities.AUTHENTICATION)
public class AuthenticationFilter implements ContainerRequestFilter {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Realm value quoted into the WWW-Authenticate Bearer challenge.
	 */
	private static final String BEARER_REALM = "Melnevo";

	/**
	 * Supplies the authentication request handler, the statistics recorder and the SSO redirection
	 * handler used below.
	 */
	@Context
	private IStaticServiceContext staticServiceContext;

	@Context
	private Providers providers;

	@Context
	private ResourceInfo resourceInfo;

	@Override
	public void filter(ContainerRequestContext requestContext) throws IOException {

		// A null result means the handler found no valid user for this request.
		SecurityContext securityContext = createVerifiedSecurityContext(requestContext);
		if (securityContext == null) {
			// The response depends on the client: HTML requests are redirected, other requests get
			// a 401.
			requestContext.abortWith(handleUnauthenticatedUser(resourceInfo.getResourceMethod(), requestContext));
		}

		requestContext.setSecurityContext(securityContext);
	}

	private @Nullable SecurityContext createVerifiedSecurityContext(ContainerRequestContext requestContext) {
		// The form data provider lets the handler read credentials from a form-encoded request
		// body as well as from headers.
		User user = authenticateUser(requestContext, staticServiceContext, providers);
		if (user == null) {
			return null;
		}

		// Statistics are recorded only for requests that authenticated successfully, keyed by the
		// project taken from the request and by the username.
		IProjectId projectId = ServiceLogHandlerUtils.determineProject(requestContext);
		IServiceStatisticsRecorder statisticsRecorder = staticServiceContext.getServiceStatisticsRecorder();
		statisticsRecorder.updateUserAccess(projectId, user.getUsername());
		statisticsRecorder.updateUserAgent(user.getUsername(), requestContext.getHeaderString(HttpHeaders.USER_AGENT));

		return new BasicSecurityContext(user);
	}

	/**
	 * Builds the {@code WWW-Authenticate} value for a {@code 401} response if the instance has Bearer
	 * authentication configured. Uses the auth-scheme {@code Bearer} with the realm {@code Melnevo}.
	 * <p>
	 * If a Bearer token was presented but rejected, the challenge additionally carries {@code error="invalid_token"}.
	 * Omitted entirely when no Bearer authentication is configured.
	 */
	private @Nullable String buildBearerChallenge(ContainerRequestContext requestContext) {
		if (!isBearerAuthenticationConfigured()) {
			return null;
		}
		// Example: with Bearer configured and a header "bearer abc", the challenge becomes Bearer
		// realm="Melnevo", error="invalid_token"; without an Authorization header it stays Bearer
		// realm="Melnevo".
		String challenge = "Bearer realm=\"" + AuthenticationFilter.BEARER_REALM + "\"";
		if (hasBearerToken(requestContext)) {
			challenge += ", error=\"invalid_token\"";
		}
		return challenge;
	}

	private boolean isBearerAuthenticationConfigured() {
		try {
			return staticServiceContext.getAuthenticationRequestHandler().isBearerAuthenticationConfigured();
		} catch (StorageException e) {
			LOGGER.warn("Could not determine the configured Bearer authentication; omitting the challenge.", e);
			return false;
		}
	}

	/**
	 * Whether the request presented a Bearer token in its {@code Authorization} header.
	 */
	private static boolean hasBearerToken(ContainerRequestContext requestContext) {
		String authorization = requestContext.getHeaderString(HttpHeaders.AUTHORIZATION);
		// The prefix match ignores case and includes the trailing space, so a header of just
		// "Bearer" (6 characters) does not count as a token.
		return authorization != null && authorization.regionMatches(
				true, 0, "Bearer ", 0, "Bearer ".length());
	}

	private Response handleUnauthenticatedUser(Method resourceMethod, ContainerRequestContext requestContext) {
		// The target is the request URI with the base URI prefix stripped, so the login page can
		// send the user back to the same resource.
		String target = StringUtils.stripPrefix(requestContext.getUriInfo().getRequestUri().toString(),
				requestContext.getUriInfo().getBaseUri().toString());
		if (HttpRequestUtils.isHtmlRequest(requestContext)) {
			URI baseUri = ForwardedHeaderUtils.getBaseUri(requestContext);
			// The same session id goes both into the SSO redirect and into the cookie, tying the
			// SSO round trip to this browser session.
			String sessionToken = SSORequestCookieHandler.getOrCreateSsoSessionId(requestContext);
			String redirectUrl = staticServiceContext.getSsoRedirectionHandler()
					.getRedirectUrl(target, baseUri, sessionToken)
					.orElseGet(() -> loginPageFallback(baseUri, target));
			NewCookie ssoCookie = SSORequestCookieHandler.createNewSSOCookie(baseUri, sessionToken);
			return Response.seeOther(parseToURI(redirectUrl)).cookie(ssoCookie).build();
		}
		Response response = ExceptionMapperBase.buildResponse(requestContext, resourceMethod,
				Response.Status.UNAUTHORIZED, new NotAuthorizedException("Not authorized!"));
		@Nullable String bearerChallenge = buildBearerChallenge(requestContext);
		if (bearerChallenge != null) {
			response.getHeaders().add(HttpHeaders.WWW_AUTHENTICATE, bearerChallenge);
		}
		return response;
	}

	private static String loginPageFallback(URI baseUri, String target) {
		return StringUtils.ensureEndsWith(baseUri.toString(), "/") + "login?target=" + UrlUtils.encodeQueryParameter(target);
	}

	private static URI parseToURI(String redirectUrl) {
		try {
			return new URI(redirectUrl);
		} catch (URISyntaxException e) {
			// A redirect URL that cannot be parsed becomes a 500 instead of a broken redirect.
			throw new InternalServerErrorException(e);
		}
	}

	/**
	 * Gets the user already authenticated for this request or otherwise authenticates the request. Returns null if
	 * no user could be authenticated.
	 */
	public static @Nullable User getOrAuthenticateUser(ContainerRequestContext requestContext,
													   IStaticServiceContext staticServiceContext, Providers providers) {
		// Reuses a user already stored by this filter, so the handler is not called twice for the
		// same request.
		User user = getUser(requestContext);
		if (user != null) {
			return user;
		}
		return authenticateUser(requestContext, staticServiceContext, providers);
	}

	private static @Nullable User authenticateUser(ContainerRequestContext requestContext,
												   IStaticServiceContext staticServiceContext, Providers providers) {
		return staticServiceContext.getAuthenticationRequestHandler()
				.authenticate(requestContext, new JaxRsFormDataProvider(requestContext, providers));
	}

	/** Get the authenticated user of this request stored in the request context, if there has been no authentication done, null is returned. */
	public static @Nullable User getUser(ContainerRequestContext requestContext) {
		SecurityContext securityContext = requestContext.getSecurityContext();
		// Only a security context installed by this filter counts; any other SecurityContext
		// implementation yields null.
		if (!(securityContext instanceof BasicSecurityContext)) {
			return null;
		}
		return ((BasicSecurityContext) securityContext).getUserPrincipal().getUser();
	}
}
