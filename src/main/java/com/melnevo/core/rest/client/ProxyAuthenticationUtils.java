package com.melnevo.core.rest.client;

import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.util.Optional;

import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Utility class for configuring proxy authentication via system properties. Supports multiple proxy authentication
 * methods that can be used by determining the destination scheme.
 */
@NullMarked
public final class ProxyAuthenticationUtils {

	private static final Logger LOGGER = LogManager.getLogger();

	private static final String PROXY_AUTHORIZATION_HEADER = "Proxy-Authorization";

	private static final String PROXY_USER_PROPERTY = "proxyUser";
	private static final String PROXY_PASSWORD_PROPERTY = "proxyPassword";

	/**
	 * Credentials used to authenticate against a proxy.
	 *
	 * @param user     the proxy user name.
	 * @param password the proxy password.
	 */
	public record ProxyCredentials(String user, String password) {

		/**
		 * Returns the {@code Proxy-Authorization} header value for these credentials (an OkHttp basic-auth token).
		 */
		public String toBasicAuthHeader() {
			return Credentials.basic(user, password);
		}
	}

	/**
	 * Reads proxy credentials for the given {@code scheme} from system properties. Looks for
	 * {@code <scheme>.proxyUser} and {@code <scheme>.proxyPassword}.
	 *
	 * @param scheme the lower-case destination scheme (e.g. {@code "https"} or {@code "http"}).
	 * @return the credentials if both properties are set, otherwise empty.
	 */
	public static Optional<ProxyCredentials> readFromSystemProperties(String scheme) {
		String proxyUser = System.getProperty(scheme + "." + PROXY_USER_PROPERTY);
		String proxyPassword = System.getProperty(scheme + "." + PROXY_PASSWORD_PROPERTY);
		// Both properties must be set. A user with no password, or a password with no user, counts
		// as having no credentials.
		if (proxyUser != null && proxyPassword != null) {
			return Optional.of(new ProxyCredentials(proxyUser, proxyPassword));
		}
		return Optional.empty();
	}

	/**
	 * Like {@link #readFromSystemProperties(String)}, but falls back to the other scheme's credentials when none are
	 * registered for {@code destinationScheme}.
	 *
	 * @param destinationScheme the lower-case destination scheme (e.g. {@code "https"} or {@code "http"}).
	 * @return the credentials for the given scheme (or the other one as fallback), otherwise empty.
	 */
	public static Optional<ProxyCredentials> readFromSystemPropertiesForDestination(String destinationScheme) {
		Optional<ProxyCredentials> preferred = readFromSystemProperties(destinationScheme);
		if (preferred.isPresent()) {
			LOGGER.debug("Reading proxy credentials: preferred scheme={}, found=preferred", destinationScheme);
			return preferred;
		}

		// Any scheme other than "https" falls back to the https credentials, and the comparison
		// ignores case.
		String fallbackScheme = "https".equalsIgnoreCase(destinationScheme) ? "http" : "https";
		Optional<ProxyCredentials> fallback = readFromSystemProperties(fallbackScheme);
		if (fallback.isPresent()) {
			LOGGER.debug("Reading proxy credentials: preferred scheme={}, found=fallback (scheme={})", destinationScheme, fallbackScheme);
			return fallback;
		}

		LOGGER.debug("Reading proxy credentials: preferred scheme={}, found=none", destinationScheme);
		return Optional.empty();
	}

	/**
	 * Configures proxy authentication from system properties, falling back to the other scheme's credentials
	 * ({@code http} &harr; {@code https}) if none are registered for {@code destinationScheme}.
	 *
	 * @param builder           the OkHttp client builder to configure.
	 * @param destinationScheme the lower-case destination scheme; credentials are read from {@code <scheme>.proxyUser}
	 *                          and {@code <scheme>.proxyPassword}.
	 */
	public static void configureProxyAuthentication(OkHttpClient.Builder builder, String destinationScheme) {
		readFromSystemPropertiesForDestination(destinationScheme)
				.map(ProxyCredentials::toBasicAuthHeader)
				.ifPresent(header -> setProxyAuthenticationHeader(builder, header));
	}

	/**
	 * Configures proxy authentication by reading credentials from system properties keyed on each request's own
	 * scheme, falling back to the other scheme's entry if needed.
	 *
	 * @param builder the OkHttp client builder to configure.
	 */
	public static void configureProxyAuthenticationByRequestScheme(OkHttpClient.Builder builder) {

		// This replaces any proxy authenticator already set on the builder, and so does
		// setProxyAuthenticationHeader. Only the last one set is used.
		builder.proxyAuthenticator((Route route, Response response) -> {
			Request challengedRequest = response.request();

			// Only answer 407 for plain requests or the CONNECT request; ignore 407 from inside the proxy tunnel.
			if (challengedRequest.isHttps() && !"CONNECT".equals(challengedRequest.method())) {
				LOGGER.warn("Ignoring 407 from inside the proxy tunnel for url={}", challengedRequest.url());
				return null;
			}

			String scheme = challengedRequest.url().scheme();
			return readFromSystemPropertiesForDestination(scheme)
					.map(creds -> answerProxyChallenge(response, creds.toBasicAuthHeader()))
					.orElse(null);
		});
	}

	/**
	 * Creates a JDK {@link Authenticator} that authenticates the connection to the proxy.
	 */
	public static Authenticator createJdkProxyAuthenticator() {
		return new Authenticator() {
			@Override
			protected @Nullable PasswordAuthentication getPasswordAuthentication() {
				// Returning null for server (non-proxy) challenges keeps proxy credentials from
				// being sent to target hosts.
				if (getRequestorType() != RequestorType.PROXY) {
					LOGGER.debug("Ignoring non-proxy authentication request (requestor={}, host={})",
							getRequestorType(), getRequestingHost());
					return null;
				}

				// When the JDK gives no requesting URL, the https credentials are tried first.
				String scheme = Optional.ofNullable(getRequestingURL())
						.map(URL::getProtocol)
						.orElse("https");

				Optional<ProxyCredentials> credentials = readFromSystemPropertiesForDestination(scheme);
				if (credentials.isEmpty()) {
					LOGGER.debug("No proxy credentials configured for scheme={}, host={}",
							scheme, getRequestingHost());
					return null;
				}

				LOGGER.debug("Supplying JDK proxy credentials for scheme={}, host={}, port={}",
						scheme, getRequestingHost(), getRequestingPort());
				ProxyCredentials creds = credentials.get();
				return new PasswordAuthentication(creds.user(), creds.password().toCharArray());
			}
		};
	}

	/**
	 * This credential header is fixed when the builder is set up, so system property changes made
	 * later do not affect that client.
	 */
	private static void setProxyAuthenticationHeader(OkHttpClient.Builder builder, String proxyAuthHeader) {
		builder.proxyAuthenticator((route, response) -> answerProxyChallenge(response, proxyAuthHeader));
	}

	private static @Nullable Request answerProxyChallenge(Response response, String proxyAuthHeader) {
		// Prevent infinite loop if the proxy rejects our credentials
		String previousProxyAuth = response.request().header(PROXY_AUTHORIZATION_HEADER);
		// If the rejected request already carried this exact header, sending it again could only
		// fail once more. Returning null ends the retries and lets the 407 reach the caller.
		if (proxyAuthHeader.equals(previousProxyAuth)) {
			LOGGER.warn("Proxy rejected our credentials for url={}; giving up", response.request().url());
			return null;
		}

		// Only the header's length is logged, so the credentials never appear in the log.
		LOGGER.debug("Responding to 407 for url={}, applying proxy auth ({} byte header)",
				response.request().url(), proxyAuthHeader.length());
		return response.request().newBuilder()
				.header(PROXY_AUTHORIZATION_HEADER, proxyAuthHeader)
				.build();
	}

	private ProxyAuthenticationUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
