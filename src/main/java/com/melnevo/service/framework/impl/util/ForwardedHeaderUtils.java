package com.melnevo.service.framework.impl.util;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.core.MultivaluedMap;
import jakarta.ws.rs.core.UriBuilder;

import java.net.URI;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Utility class to adapt/change an incoming request URL based on common forwarded/proxy headers.
 *
 * The "client" refers to whatever originated the request toward the backend that executes the controller method.
 * The client could be a physical device or a user agent. It could also be an intermediate proxy.
 * This utility uses common forwarded headers such as "Forwarded", or "X-Forwarded-Host",
 * or "X-Forwarded-Proto". The presence of such headers reflect the use of an intermediate proxy between client
 * and server, such as a load balancer, or reverse proxy.
 */
public final class ForwardedHeaderUtils {

	/**
	 * Matches one parameter value with optional surrounding quotes; the value stops at ';', ',' or
	 * '"', so only the first element of a comma-separated list is used.
	 */
	private static final String FORWARDED_VALUE = "\"?([^;,\"]+)\"?";
	/**
	 * The parameter name matches case-insensitively, e.g. "Host=a.example" and "host=a.example"
	 * both yield "a.example".
	 */
	private static final Pattern FORWARDED_HOST_PATTERN = Pattern.compile("(?i:host)=" + FORWARDED_VALUE);
	private static final Pattern FORWARDED_PROTO_PATTERN = Pattern.compile("(?i:proto)=" + FORWARDED_VALUE);

	private static final String HEADER_X_FORWARDED_PROTO = "X-Forwarded-Proto";

	private static final String HEADER_FORWARDED = "Forwarded";

	private static final String HEADER_X_FORWARDED_PREFIX = "X-Forwarded-Prefix";
	private static final String HEADER_X_FORWARDED_HOST = "X-Forwarded-Host";
	private static final String HEADER_X_FORWARDED_PORT = "X-Forwarded-Port";
	private static final String HEADER_X_FORWARDED_SSL = "X-Forwarded-Ssl";

	/**
	 * This is typically the deployment URL of the application running on the server, adapted by the client
	 * ("http[s]://host[:port]/basePath/"), based on all forwarded headers found in the current request context
	 */
	public static URI getBaseUri(ContainerRequestContext containerRequestContext) {
		return adaptFromForwardedHeaders(containerRequestContext.getUriInfo().getBaseUri(),
				containerRequestContext.getHeaders());
	}

	/**
	 * @param originalUri base URI at which the application is accessible on the server, before any proxy-forwarding
	 *                              has occurred (e.g. "http://internal.example.net:9090/basePath/").
	 * @return this can be retrieved externally, and is typically the deployment URL of the application
	 * running on the server, adapted by the client (e.g. "https://external.example.com/basePath/"). Always ends with "/".
	 */
	@VisibleForTesting
	static URI adaptFromForwardedHeaders(URI originalUri, MultivaluedMap<String, String> headers) {
		UriBuilder uriBuilder = UriBuilder.fromUri(originalUri);

		// A non-empty "Forwarded" header takes precedence, and the X-Forwarded-Proto, -Host and
		// -Port headers are then ignored entirely.
		String forwardedHeader = headers.getFirst(HEADER_FORWARDED);
		if (!StringUtils.isEmpty(forwardedHeader)) {
			adaptForForwardedHeader(headers, forwardedHeader, uriBuilder);
		} else {
			adaptForXForwardedHeaders(headers, uriBuilder);
		}

		// The prefix replaces the whole original path rather than being prepended, e.g. prefix
		// "/ts" turns ".../basePath/" into ".../ts/".
		String forwardedPrefix = headers.getFirst(HEADER_X_FORWARDED_PREFIX);
		if (!StringUtils.isEmpty(forwardedPrefix)) {
			uriBuilder.replacePath(StringUtils.ensureEndsWith(forwardedPrefix, "/"));
		}

		return ensurePathEndsWithSlash(resetDefaultPort(uriBuilder.build()));
	}

	private static void adaptForXForwardedHeaders(MultivaluedMap<String, String> headers, UriBuilder uriBuilder) {
		String forwardedProto = headers.getFirst(HEADER_X_FORWARDED_PROTO);
		if (!StringUtils.isEmpty(forwardedProto)) {
			// Only the first entry of a comma-separated chain is used, e.g. "https,http" gives
			// "https".
			uriBuilder.scheme(forwardedProto.split(",")[0]);
			// The original server port belongs to the old scheme, so it is dropped; a later host
			// or port header can set a new one.
			uriBuilder.port(-1);
		} else if (isForwardedSslOn(headers)) {
			// Fall back to the "X-Forwarded-Ssl" header
			uriBuilder.scheme("https");
			uriBuilder.port(-1);
		}

		// Host is applied after the scheme, so a port in the host value overrides the reset to -1
		// above.
		String forwardedHost = headers.getFirst(HEADER_X_FORWARDED_HOST);
		if (!StringUtils.isEmpty(forwardedHost)) {
			adaptForwardedHost(uriBuilder, forwardedHost.split(",")[0], headers);
		}

		// Applied last, so X-Forwarded-Port wins over any port carried in X-Forwarded-Host.
		String forwardedPort = headers.getFirst(HEADER_X_FORWARDED_PORT);
		if (!StringUtils.isEmpty(forwardedPort)) {
			uriBuilder.port(parsePort(forwardedPort.split(",")[0], headers));
		}
	}

	/**
	 * Only proto and host are read from "Forwarded"; X-Forwarded-Port is not consulted on this
	 * path.
	 */
	private static void adaptForForwardedHeader(MultivaluedMap<String, String> headers, String forwardedHeader,
			UriBuilder uriBuilder) {
		Matcher matcher = FORWARDED_PROTO_PATTERN.matcher(forwardedHeader);
		if (matcher.find()) {
			uriBuilder.scheme(matcher.group(1).trim());
			uriBuilder.port(-1);
		} else if (isForwardedSslOn(headers)) {
			// Fall back to the "X-Forwarded-Ssl" header
			uriBuilder.scheme("https");
			uriBuilder.port(-1);
		}

		matcher = FORWARDED_HOST_PATTERN.matcher(forwardedHeader);
		if (matcher.find()) {
			adaptForwardedHost(uriBuilder, matcher.group(1).trim(), headers);
		}
	}

	/** Make it easy to resolve sub-paths correctly by adapting the path to always end with a "/". */
	private static URI ensurePathEndsWithSlash(URI uri) {
		if (!uri.getPath().endsWith("/")) {
			return UriBuilder.fromUri(uri).replacePath(uri.getPath() + "/").build();
		}
		return uri;
	}

	/**
	 * A malformed port from client headers becomes a 400 response rather than a server error.
	 */
	private static int parsePort(String portString, MultivaluedMap<String, String> headers) {
		try {
			return Integer.parseInt(portString);
		} catch (NumberFormatException ex) {
			throw new BadRequestException(
					"Failed to parse a port from \"forwarded\"-type headers. Request headers: " + headers);
		}
	}

	/** If the port matches the scheme's default port (80 or 443), use the default port instead (-1). */
	private static URI resetDefaultPort(URI uri) {
		if (("http".equals(uri.getScheme()) && uri.getPort() == 80) ||
				("https".equals(uri.getScheme()) && uri.getPort() == 443)) {
			return UriBuilder.fromUri(uri).port(-1).build();
		}
		return uri;
	}

	private static boolean isForwardedSslOn(MultivaluedMap<String, String> headers) {
		String forwardedSsl = headers.getFirst(HEADER_X_FORWARDED_SSL);
		return !StringUtils.isEmpty(forwardedSsl) && forwardedSsl.equalsIgnoreCase("on");
	}

	private static void adaptForwardedHost(UriBuilder uriComponentsBuilder, String rawValue,
			MultivaluedMap<String, String> headers) {
		// The last ':' after the last ']' marks a port, so "[::1]:8080" gives host "[::1]" and
		// port 8080, while "[::1]" keeps no port.
		int portSeparatorIdx = rawValue.lastIndexOf(':');
		int squareBracketIdx = rawValue.lastIndexOf(']');

		if (portSeparatorIdx > squareBracketIdx) {
			// Without brackets, more than one ':' cannot be a host with port, e.g. "a:b:80" is
			// rejected.
			if (squareBracketIdx == -1 && rawValue.indexOf(':') != portSeparatorIdx) {
				throw new BadRequestException("Invalid IPv4 address: " + rawValue);
			} else {
				uriComponentsBuilder.host(rawValue.substring(0, portSeparatorIdx));
				uriComponentsBuilder.port(parsePort(rawValue.substring(portSeparatorIdx + 1), headers));
			}
		} else {
			uriComponentsBuilder.host(rawValue);
			// A host without a port resets the port, so the original server port is not carried
			// over to the new host.
			uriComponentsBuilder.port(-1);
		}
	}

	private ForwardedHeaderUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
