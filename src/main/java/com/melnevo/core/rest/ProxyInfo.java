package com.melnevo.core.rest;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;

/** Utility class for retrieving proxy settings for Melnevo clients. */
public record ProxyInfo(URI host, int port, @Nullable String user, @Nullable String password,
						List<@Nullable String> nonProxyHosts) {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Reads proxy information from system properties for the scheme in the given URI.
	 * <p>
	 * Can be run multiple times to enable changes at runtime.
	 */
	public static @Nullable ProxyInfo readFromSystemProperties(URI uri) {
		return readFromSystemProperties(uri.getScheme());
	}

	/**
	 * Reads proxy information from system properties for the protocol in the given {@link URL}.
	 * <p>
	 * Can be run multiple times to enable changes at runtime.
	 */
	public static @Nullable ProxyInfo readFromSystemProperties(URL url) {
		return readFromSystemProperties(url.getProtocol());
	}

	/**
	 * A proxy is returned only when both host and port resolve. User and password stay optional
	 * and may be null.
	 */
	private static @Nullable ProxyInfo readFromSystemProperties(String protocol) {
		LOGGER.traceEntry(protocol);
		URI host = readHostProperty(protocol);
		if (host == null) {
			return LOGGER.traceExit((ProxyInfo) null);
		}

		Integer port = readPortProperty(protocol, host);
		if (port == null) {
			return LOGGER.traceExit((ProxyInfo) null);
		}

		String user = readUserProperty(protocol);
		String password = readPasswordProperty(protocol);
		List<String> nonProxyHosts = readNonProxyHostsProperty(protocol);
		return LOGGER.traceExit(new ProxyInfo(host, port, user, password, nonProxyHosts));
	}

	private static List<String> readNonProxyHostsProperty(String protocol) {
		if ("https".equals(protocol)) {
			protocol = "http";
		}
		// A missing property falls back to local addresses, so local hosts bypass the proxy. HTTPS
		// has no nonProxyHosts key of its own and shares the http one.
		String nonProxyHostsProperty = System.getProperty(protocol + ".nonProxyHosts", "localhost|127.*|[::1]");
		return List.of(nonProxyHostsProperty.split(Pattern.quote("|")));
	}

	private static @Nullable URI readHostProperty(String protocol) {
		String hostProperty = System.getProperty(protocol + ".proxyHost", null);
		if (hostProperty == null) {
			LOGGER.debug("Proxy host/port not set; continuing without proxy settings.");
			return null;
		}

		try {
			// A bare name like "proxy.example" parses as a relative URI with no host part, so
			// getProxy uses the whole text as the host name.
			URI host = new URI(hostProperty);
			return host;
		} catch (URISyntaxException e) {
			LOGGER.error("Failed to parse proxy host '" + hostProperty + "'.", e);
			return null;
		}
	}

	private static @Nullable Integer readPortProperty(String protocol, URI host) {
		String portProperty = System.getProperty(protocol + ".proxyPort", null);

		int port;
		if (portProperty == null) {
			// An explicit proxyPort takes precedence. Otherwise the port comes from the host URI;
			// with "proxy:8080" as the host, the URI parser reads "proxy" as a scheme and the port
			// comes back -1. When the host URI carries no port, the protocol default port is used.
			port = host.getPort() >= 0 ? host.getPort() : getDefaultPort(protocol);
			if (port < 0) {
				LOGGER.error("No port for proxy authentication found.");
				return null;
			}
		} else {
			try {
				// The parsed value is not range-checked. A negative or out-of-range port only
				// fails later, when getProxy builds the socket address.
				port = Integer.parseInt(portProperty);
			} catch (NumberFormatException e) {
				LOGGER.error("Could not read port " + portProperty + " for proxy authentication.");
				return null;
			}
		}
		return port;
	}

	private static @Nullable String readPasswordProperty(String protocol) {
		String password = System.getProperty(protocol + ".proxyPassword", null);
		if (password == null) {
			LOGGER.info("Proxy password not set; assuming no proxy authentication required.");
		}
		return password;
	}

	private static @Nullable String readUserProperty(String protocol) {
		String user = System.getProperty(protocol + ".proxyUser", null);
		if (user == null) {
			LOGGER.info("Proxy user not set; assuming no proxy authentication required.");
		}
		return user;
	}

	/** Returns the {@link Proxy} from this {@link ProxyInfo}. */
	public Proxy getProxy() {
		// The proxy is always HTTP type, even when "socks" properties were read.
		return new Proxy(Proxy.Type.HTTP,
				new InetSocketAddress(host.getHost() != null ? host.getHost() : host.toString(), port));
	}

	/** Returns whether the provided URI host should be tunneled through the proxy configured in this {@link ProxyInfo}. */
	public boolean isHostIncluded(URI uri) {
		return nonProxyHosts.stream()
				.noneMatch(nonHost -> uri.getHost().matches(Pattern.quote(nonHost).replace("*", "\\E.*\\Q")));
	}

	private static int getDefaultPort(String protocol) {
		return switch (protocol.toLowerCase()) {
			case "http", "ftp" -> 80;
			case "https" -> 443;
			case "socks" -> 1080;
			default -> -1;
		};
	}
}
