package com.melnevo.core.rest.client;

import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.util.Optional;

import okhttp3.Credentials;
import okhttp3.OkHttpClient;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.jspecify.annotations.NullMarked;

/**
 * Utility for configuring proxy authentication on both OkHttp and JDK HTTP clients.
 *
 * <p>
 * Credentials are read from system properties under the destination URL's scheme, e.g.:
 * </p>
 *
 * <pre>
 * &lt;scheme&gt;.proxyUser=agentUser
 * &lt;scheme&gt;.proxyPassword=agentPassword
 * </pre>
 *
 * <p>
 * If no credentials are set for the destination scheme, the counterpart scheme (http when the destination is https,
 * and https otherwise) is checked as a fallback.
 * </p>
 */
@NullMarked
public final class ProxyAuthenticationUtils {

	private static final Logger LOGGER = LogManager.getLogger();

	private static final String PROXY_AUTHORIZATION_HEADER = "Proxy-Authorization";
	private static final String PROXY_USER_PROPERTY = "proxyUser";
	private static final String PROXY_PASSWORD_PROPERTY = "proxyPassword";

	/**
	 * Proxy credentials read from system properties, with {@link #toBasicAuthHeader()} for the
	 * {@code Proxy-Authorization} header.
	 */
	public record ProxyCredentials(String user, String password) {

		/** Returns the value for the {@code Proxy-Authorization} header. */
		public String toBasicAuthHeader() {
			// The password is combined with the user in the Basic scheme, so the header carries a
			// reversible encoding of the credentials.
			return Credentials.basic(user, password);
		}
	}

	/**
	 * Reads proxy credentials for the given scheme ({@code http}/{@code https}) from system properties.
	 *
	 * @return empty if either property is missing
	 */
	public static Optional<ProxyCredentials> readFromSystemProperties(String scheme) {
		String proxyUser = System.getProperty(scheme + "." + PROXY_USER_PROPERTY);
		String proxyPassword = System.getProperty(scheme + "." + PROXY_PASSWORD_PROPERTY);
		// Both properties must be set; a user without a password, or the reverse, counts as no
		// credentials. An empty string is still a present value.
		if (proxyUser != null && proxyPassword != null) {
			return Optional.of(new ProxyCredentials(proxyUser, proxyPassword));
		}
		return Optional.empty();
	}

	/**
	 * Reads proxy credentials for the given destination scheme, falling back to the counterpart scheme.
	 *
	 * @param destinationScheme scheme of the URL the client will talk to
	 */
	public static Optional<ProxyCredentials> readFromSystemPropertiesForDestination(String destinationScheme) {
		Optional<ProxyCredentials> preferred = readFromSystemProperties(destinationScheme);
		if (preferred.isPresent()) {
			LOGGER.debug("Reading proxy credentials: preferred scheme={}, found=preferred", destinationScheme);
			return preferred;
		}

		// Any scheme other than https (including http or an unknown one) falls back to https; only
		// https falls back to http. The comparison ignores case, so "HTTPS" also falls back to
		// http.
		String fallbackScheme = "https".equalsIgnoreCase(destinationScheme) ? "http" : "https";
		Optional<ProxyCredentials> fallback = readFromSystemProperties(fallbackScheme);
		if (fallback.isPresent()) {
			LOGGER.debug("Reading proxy credentials: preferred scheme={}, found=fallback (scheme={})",
					destinationScheme, fallbackScheme);
			return fallback;
		}

		LOGGER.debug("Reading proxy credentials: preferred scheme={}, found=none", destinationScheme);
		return Optional.empty();
	}

	/**
	 * Configures the OkHttp client to authenticate against the outgoing proxy using credentials from system properties
	 * (for the given destination scheme, with counterpart fallback). No-op if no credentials are configured.
	 */
	public static void configureProxyAuthentication(OkHttpClient.Builder builder, String destinationScheme) {
		// When no credentials are found, the builder's proxy authenticator is left unchanged.
		readFromSystemPropertiesForDestination(destinationScheme).map(ProxyCredentials::toBasicAuthHeader)
				.ifPresent(header -> setProxyAuthenticationHeader(builder, header));
	}

	/**
	 * Creates a JDK {@link Authenticator} supplying proxy credentials from system properties.
	 *
	 * <p>
	 * Only responds to {@link Authenticator.RequestorType#PROXY} requests. Resolves the credential scheme from the URL
	 * of the request being authenticated (defaulting to https) and falls back to the counterpart scheme if none is
	 * configured for it.
	 * </p>
	 */
	public static Authenticator createJdkProxyAuthenticator() {
		return new Authenticator() {
			@Override
			protected PasswordAuthentication getPasswordAuthentication() {
				// Returning null for server authentication leaves those challenges unanswered by
				// this authenticator, so only proxy challenges get these credentials.
				if (getRequestorType() != RequestorType.PROXY) {
					LOGGER.debug("Ignoring non-proxy authentication request (requestor={}, host={})",
							getRequestorType(), getRequestingHost());
					return null;
				}

				// A null requesting URL defaults to https, so credentials come from https.* first
				// and http.* second.
				String scheme = Optional.ofNullable(getRequestingURL()).map(URL::getProtocol).orElse("https");

				Optional<ProxyCredentials> credentials = readFromSystemPropertiesForDestination(scheme);
				if (credentials.isEmpty()) {
					LOGGER.debug("No proxy credentials configured for scheme={}, host={}", scheme, getRequestingHost());
					return null;
				}

				LOGGER.debug("Supplying JDK proxy credentials for scheme={}, host={}, port={}", scheme,
						getRequestingHost(), getRequestingPort());
				ProxyCredentials creds = credentials.get();
				// The password is copied into a new char array on every call, since
				// PasswordAuthentication takes a char array.
				return new PasswordAuthentication(creds.user(), creds.password().toCharArray());
			}
		};
	}

	private static void setProxyAuthenticationHeader(OkHttpClient.Builder builder, String proxyAuthHeader) {
		builder.proxyAuthenticator((route, response) -> {
			// Give up if the proxy already rejected these exact credentials, instead of retrying them.
			String previousProxyAuth = response.request().header(PROXY_AUTHORIZATION_HEADER);
			// Comparing against the header already on the failed request stops an endless 407
			// loop: OkHttp calls this authenticator again for every 407, and returning null ends
			// the retries with the 407 response.
			if (proxyAuthHeader.equals(previousProxyAuth)) {
				LOGGER.warn("Proxy rejected our credentials for url={}; giving up", response.request().url());
				return null;
			}
			// Only the header length is logged, never its value, because the value encodes the
			// password.
			LOGGER.debug("Responding to 407 for url={}, applying proxy auth ({} byte header)",
					response.request().url(), proxyAuthHeader.length());
			// Retry the request with the proxy credentials set.
			return response.request().newBuilder().header(PROXY_AUTHORIZATION_HEADER, proxyAuthHeader).build();
		});
	}

	private ProxyAuthenticationUtils() {
		// Throws even on reflective construction, so the class stays static-only.
		throw new UtilsInstantiationNotSupportedException();
	}
}
