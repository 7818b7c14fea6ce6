package com.melnevo.core.authenticate;

import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.core.Cookie;
import jakarta.ws.rs.core.NewCookie;

import java.net.URI;
import java.util.Optional;

/**
 * Handles the cookie that identifies the browser during a single sign-on login, so that the response of the identity
 * provider can be matched to the browser that started the login.
 */
public class SSORequestCookieHandler {

	/** The name of the cookie. */
	private static final String COOKIE_NAME = "melnevo-sso-session";

	/** How long the cookie lives (s). */
	private static final int MAX_AGE_SECONDS = 10 * 60;

	private SSORequestCookieHandler() {
		// static utility
	}

	/** Returns the value of the cookie of the request, if present. */
	public static Optional<String> getSSOCookieValue(ContainerRequestContext requestContext) {
		return Optional.ofNullable(requestContext.getCookies().get(COOKIE_NAME)).map(Cookie::getValue);
	}

	/** Returns the value of the cookie of the request, or a new id if the request has none. */
	public static String getOrCreateSsoSessionId(ContainerRequestContext requestContext) {
		return getSSOCookieValue(requestContext).orElseGet(OAuthStateUtils::generateOAuthRequestId);
	}

	/**
	 * Creates the cookie for the base URI of Melnevo. Identity providers may post their response from another site,
	 * so over HTTPS the cookie is sent with cross-site requests.
	 */
	public static NewCookie createNewSSOCookie(URI baseUri, String sessionId) {
		boolean secure = "https".equalsIgnoreCase(baseUri.getScheme());
		NewCookie.SameSite sameSite = NewCookie.SameSite.LAX;
		if (secure) {
			sameSite = NewCookie.SameSite.NONE;
		}
		String path = baseUri.getPath();
		if (path == null || path.isEmpty()) {
			path = "/";
		}
		return new NewCookie.Builder(COOKIE_NAME).value(sessionId).path(path).maxAge(MAX_AGE_SECONDS).secure(secure)
				.httpOnly(true).sameSite(sameSite).build();
	}
}
