package com.melnevo.core.rest.client;

import java.io.IOException;
import java.net.HttpURLConnection;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.util.Supplier;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * An OkHttp interceptor that follows redirects. It analyzes {@linkplain HttpUrl} when interpreting redirection URLs.
 * <p>
 * Redirections are processed according to the following rules.
 * <ul>
 *     <li>Redirects that do not define a Location header are not followed.</li>
 *     <li>Malformed redirect URLs are not followed.</li>
 *     <li>Redirect URLs that locate the client outside the http or https scheme are not followed.</li>
 *     <li>Redirect URLs that are outside the scheme of the original request (i.e., HTTPS -> HTTP) are not followed.</li>
 *     <li>When the origin does not change, the authorization header is kept.</li>
 *     <li>When the origin changes, the authorization header is removed.</li>
 *     <li>
 *         The system property
 *         {@code -Dcom.melnevo.forward-authorization-header-on-redirect-for-different-origin=true} may override this
 *         behavior to retain the authorization header when the origin changes. Retaining the authorization header
 *         carries the risk of leaking credentials when redirecting to other hosts.
 *     </li>
 * </ul>
 */
public class HttpRedirectInterceptor implements Interceptor {

	private static final Logger LOGGER = LogManager.getLogger();

	@VisibleForTesting
	static final String FORWARD_AUTHORIZATION_HEADER_ON_REDIRECT_FOR_DIFFERENT_ORIGIN_PROPERTY_NAME = "com.melnevo"
			+ ".forward-authorization-header-on-redirect-for-different-origin";

	/**
	 * If true, re-attach the authorization header from the initial request to the redirected request even if the
	 * origin of the request changes.
	 */
	private final boolean forwardAuthorizationHeaderOnRedirectForDifferentOrigin = readDisableAuthorizationHeaderForwardingOnRedirectFlag();

	@VisibleForTesting
	public static final String LOCATION_HEADER = "Location";
	private final boolean disableRedirectsForPost;

	/**
	 * Default constructor that does not disable redirects for POST
	 */
	public HttpRedirectInterceptor() {
		this(false);
	}

	/**
	 * @param disableRedirectsForPost disable redirects for POST requests
	 */
	public HttpRedirectInterceptor(boolean disableRedirectsForPost) {
		this.disableRedirectsForPost = disableRedirectsForPost;
	}

	private static boolean readDisableAuthorizationHeaderForwardingOnRedirectFlag() {
		// Boolean.parseBoolean returns false for an unset property and for any text other than
		// "true" (case-insensitive), so dropping the header on a cross-origin redirect is the
		// default.
		return Boolean.parseBoolean(System.getProperty(FORWARD_AUTHORIZATION_HEADER_ON_REDIRECT_FOR_DIFFERENT_ORIGIN_PROPERTY_NAME));
	}

	@Override
	public @NonNull Response intercept(Chain chain) throws IOException {
		Response response = chain.proceed(chain.request());

		if (!response.isRedirect()) {
			return response;
		}

		// When this applies, the 3xx response goes back to the caller unchanged rather than the
		// POST being re-sent to the new location.
		if (disableRedirectsForPost && chain.request().method().equalsIgnoreCase("POST")) {
			return response;
		}

		Request redirectedRequest = createRedirectedRequest(chain, response);

		if (redirectedRequest == null) {
			return response;
		}

		// The first response's body has to be released before the follow-up call, because it is
		// discarded here and never handed to the caller.
		response.close();
		// Only one redirect is followed per intercept call; a redirect answering this request is
		// returned to the caller as it is.
		return chain.proceed(redirectedRequest);
	}

	private @Nullable Request createRedirectedRequest(Chain chain, Response response) {
		LOGGER.traceEntry("Intercepting redirect response for request '{}'.", chain.request().url());

		String locationHeader = response.header(LOCATION_HEADER);
		if (locationHeader == null) {
			LOGGER.debug("Location header not found.");
			return LOGGER.traceExit("Did not follow redirect", null);
		}

		// A relative Location such as "/a/b" is resolved against the URL that was actually
		// requested. resolve returns null when the result is not an http or https URL.
		HttpUrl redirectUrl = response.request().url().resolve(locationHeader);
		if (redirectUrl == null) {
			LOGGER.debug("Redirect {} -> {} was not followed, because the protocol is not supported.",
					() -> chain.request().url(), () -> response.request().url());
			return LOGGER.traceExit("Did not follow redirect.", null);
		}

		// Same-scheme redirects only: https to http is refused, and so is http to https.
		if (!redirectUrl.scheme().equals(response.request().url().scheme())) {
			LOGGER.debug("Redirect {} -> {} was not followed, because it switched protocols.",
					() -> chain.request().url(), () -> response.request().url());
			return LOGGER.traceExit("Did not follow redirect.", null);
		}

		// Starting from the original request keeps its method, body and all headers, including
		// Authorization, unless they are changed or removed below.
		Request.Builder redirectedRequestBuilder = chain.request().newBuilder().url(redirectUrl.url());

		// A POST answered with See Other or Found is followed with a GET without a body.
		if (chain.request().method().equalsIgnoreCase("POST")
				&& (response.code() == HttpURLConnection.HTTP_SEE_OTHER
				|| response.code() == HttpURLConnection.HTTP_MOVED_TEMP)) {
			redirectedRequestBuilder.method("GET", null)
					.removeHeader("Transfer-Encoding")
					.removeHeader("Content-Length")
					.removeHeader("Content-Type");
		}

		// Origin means scheme, host and port, so a redirect from port 443 to 8443 on the same host
		// also drops the header.
		if (!areSameOrigin(response.request().url(), redirectUrl) && !forwardAuthorizationHeaderOnRedirectForDifferentOrigin) {
			LOGGER.debug("Redirect {} -> {}: Omitting authorization to not leak credentials.",
					() -> chain.request().url(), () -> response.request().url());
			redirectedRequestBuilder.removeHeader(HttpConstants.AUTHORIZATION_HEADER_NAME);
		}

		LOGGER.debug("Following redirect {} -> {}.", () -> chain.request().url(), () -> response.request().url());
		return LOGGER.traceExit("Followed redirect.", redirectedRequestBuilder.build());
	}

	/**
	 * Compares the scheme, host, and port of the specified URLs to determine whether both have the same origin.
	 *
	 * @param url one URL
	 * @param other another URL
	 * @return true, if scheme, host, and port of both URLs are equal, false otherwise
	 * (including when either of the URLs is null)
	 */
	@Contract("null,_ -> false; _, null -> false")
	private static boolean areSameOrigin(@Nullable HttpUrl url, @Nullable HttpUrl other) {
		if (url == null || other == null) {
			return false;
		}

		return url.host().equals(other.host()) &&
				url.port() == other.port() &&
				url.scheme().equals(other.scheme());
	}

	@VisibleForTesting
	boolean getForwardAuthorizationHeaderOnRedirectForDifferentOrigin() {
		return forwardAuthorizationHeaderOnRedirectForDifferentOrigin;
	}

}
