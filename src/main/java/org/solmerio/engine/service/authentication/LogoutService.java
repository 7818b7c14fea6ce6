/*
 * Handles logout requests, which reach this code even without a login: the caller's user is
 * resolved from the request, then a 303 redirect is chosen, the session cookie and any Apple
 * Connect cookies are cleared on that same response builder, and the logout is audit-logged. The
 * redirect goes to login.html unless the user has OpenID login data whose authenticator option
 * enables an end-session endpoint. The user is resolved before the session cookie is removed, so
 * the redirect choice and audit entry can still use it.
 */
package org.solmerio.engine.service.authentication;

import com.melnevo.core.authenticate.ESsoAuthenticatorType;
import com.melnevo.core.authenticate.SessionIndex;
import com.melnevo.core.authenticate.appleconnect.AppleConnectAuthenticationOption;
import com.melnevo.core.authenticate.base.AuthenticationToolUtils;
import com.melnevo.core.authenticate.openid.OpenIdAuthenticationOption;
import com.melnevo.core.authenticate.openid.OpenIdSessionIndex;
import com.melnevo.core.config.ServerConfiguration;
import com.melnevo.core.logging.AuditLogs;
import com.melnevo.core.user.User;
import com.melnevo.service.framework.authentication.RequiresNoLogin;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.NewCookie;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.UriBuilder;

import java.util.Collection;
import java.util.Optional;

import org.solmerio.engine.core.configuration.EFeatureToggle;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.option.server.ServerOptionRegistry;
import com.melnevo.core.option.IOption;
import org.solmerio.engine.persistence.store.StorageException;
import com.melnevo.service.base.ApiBase;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Web service for logouts.
 *
 * @see ApiBase
 */
@Path("logout")
public class LogoutService extends ApiBase {

	/** Injected request context, for use with authentication handler. */
	@Context
	private ContainerRequestContext requestContext;

	/**
	 * Performs a logout. This will invalidate the session. It will return a redirect to the login page.
	 */
	@GET
	@RequiresNoLogin
	@Operation(summary = "Logout", description = "Performs a logout of the currently logged in user by invalidating the current session.", responses = {
			@ApiResponse(responseCode = "303", description = "Redirect to login page")})
	public Response logout(@Context HttpHeaders httpHeaders) throws StorageException {
		// Passing null and getting null back is the normal anonymous case here, since the endpoint
		// is marked as requiring no login.
		User user = serviceInfo.getAuthenticationRequestHandler().authenticate(requestContext, null);

		// The builder is created first because cookie removals below are added to it and only take
		// effect if this same builder is built and returned.
		Response.ResponseBuilder response = buildLogoutResponse(user);
		SessionIndex sessionIndex = openGlobalIndex(SessionIndex.class);

		serviceInfo.getAuthenticationRequestHandler().removeSessionCookie(requestContext, response, httpHeaders,
				sessionIndex, serviceInfo.getMessageBroker());
		removeAllAppleConnectCookies(response);

		if (user != null && serviceInfo.getServerConfiguration().isServiceLogIncludeUsers()) {
			AuditLogs.userLogout(user.getUsername());
		}

		return response.build();
	}

	/**
	 * Each missing piece (no user, no OpenID login data, no authenticator name, no matching
	 * option, endpoint disabled or empty) falls back to the default 303 redirect to login.html.
	 */
	private Response.ResponseBuilder buildLogoutResponse(User user) throws StorageException {
		Response.ResponseBuilder defaultResponse = Response.seeOther(createRedirectUri("login.html"));

		if (user == null) {
			return defaultResponse;
		}

		OpenIdSessionIndex openIdSessionIndex = openGlobalIndex(OpenIdSessionIndex.class);
		Optional<OpenIdSessionIndex.LoginData> loginData = openIdSessionIndex.getLoginDataForUser(user.getUsername());
		if (loginData.isEmpty()) {
			return defaultResponse;
		}

		String authenticatorName = loginData.get().getAuthenticatorName();
		if (authenticatorName == null) {
			return defaultResponse;
		}

		ServerOptionIndex optionIndex = openGlobalIndex(ServerOptionIndex.class);
		// The option is looked up by the authenticator name stored at login; only the second
		// element of the returned pair is used.
		OpenIdAuthenticationOption connectOption =
				AuthenticationToolUtils.determineConnectOption(ESsoAuthenticatorType.OPENID_CONNECT.getOptionId(),
						authenticatorName, optionIndex, OpenIdAuthenticationOption.class).getSecond();
		if (connectOption == null) {
			return defaultResponse;
		}
		// Both the flag and a non-empty endpoint are needed; an enabled flag with an empty URL
		// still redirects to login.html.
		if (!connectOption.getUseEndSessionEndpoint() || StringUtils.isEmpty(connectOption.getEndSessionEndpoint())) {
			return defaultResponse;
		}

		return Response.seeOther(UriBuilder.fromUri(connectOption.getEndSessionEndpoint()).build());
	}

	/**
	 * Removes the cookies of all configured Apple Connect authenticators.
	 */
	private void removeAllAppleConnectCookies(Response.ResponseBuilder response) throws StorageException {
		if (!EFeatureToggle.ENABLE_APPLE_SPECIFIC_FEATURES.isEnabled()) {
			return;
		}

		ServerOptionIndex optionIndex = openGlobalIndex(ServerOptionIndex.class);
		ServerConfiguration serverConfiguration = serviceInfo.getServerConfiguration();
		String path = StringUtils.ensureStartsWith(serverConfiguration.getUrlPrefix(), "/");
		// Boolean.getBoolean reads a JVM system property and yields false when it is absent, so
		// cookies are secure whenever HTTPS is configured unless that property is set to true.
		boolean secure = serverConfiguration.isHttpsConfigured() && !Boolean.getBoolean(
				"com.melnevo.ssl.disable-redirect");

		Collection<IOption> allOptionValues = ServerOptionRegistry
				.getServerMultiOptionAll(ESsoAuthenticatorType.APPLE_CONNECT.getOptionId(), optionIndex).values();

		for (IOption option : allOptionValues) {
			if (option instanceof AppleConnectAuthenticationOption appleConnectAuthenticationOption) {
				String cookieName = appleConnectAuthenticationOption.getCookieName();
				// Arguments are name, value, path, domain, version, comment, max-age, expiry,
				// secure, httpOnly; max-age 0 tells the browser to discard the cookie, and the
				// path is the URL prefix with a leading slash, for example "app" becomes "/app".
				response.cookie(new NewCookie(cookieName, "removed", path, null,
						1, null, 0, null, secure, false));
			}
		}
	}

}
