package com.melnevo.ui.filter.response;

import com.melnevo.ui.resources.WebUiAssetService;

import jakarta.annotation.Priority;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerResponseContext;
import jakarta.ws.rs.container.ContainerResponseFilter;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.Provider;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.List;

import com.melnevo.service.framework.impl.cache.ServerCacheInterceptor;

/** Sets headers which tweak security settings between the server and the browser. */
@Provider
@Priority(3000)
public class SecuritySettingsHeaderFilter implements ContainerResponseFilter {

	/** The value for the Referrer-Policy header. */
	private static final String REFERRER_POLICY = System.getProperty("com.melnevo.server.referrer-policy",
			"same-origin");
	/**
	 * Carries the script hashes from allowScript to this filter within one response.
	 */
	private static final String ALLOWED_SCRIPT_HASH_HEADER = "X-ALLOWED-CSP-SCRIPT-HASH";

	@Override
	public void filter(ContainerRequestContext request, ContainerResponseContext response) {

		// Cached responses already carry the headers set on their first pass, so they are returned
		// untouched.
		if (ServerCacheInterceptor.isCachedResponse(request)) {
			return;
		}

		response.getHeaders().putSingle("X-Content-Type-Options", "nosniff");
		response.getHeaders().putSingle("Referrer-Policy", REFERRER_POLICY);

		// Only UI test server mode adds the ws: source. Otherwise the empty string leaves just an
		// extra space in the directives.
		String webSocketCoverageRule = WebUiAssetService.isInUiTestServerMode() ? "ws:" : "";
		// Set Content-Security-Policy.
		// The fixed script-src hash allows an inline script part of the web UI; further hashes
		// may be passed in by the response via the allowed script hash header.
		if (WebUiAssetService.isInUiDevServerMode()) {
			// Dev server mode sends no Content-Security-Policy, and any allowed script hash header
			// is left on the response.
			response.getHeaders().putSingle("Access-Control-Allow-Origin", "http://localhost:9090");
		} else {
			String csp = "default-src 'self'; ";
			csp += String.format("connect-src 'self' %s; ", webSocketCoverageRule);
			csp += String.format(
					"script-src 'self' 'sha256-3rMeRozBZInpdDjEZ5gzQxveZr+JqCzrmwXyxW8gOGo=' %s %s; ",
					webSocketCoverageRule, getAdditionalHash(response));
			csp += "font-src 'self' data:; ";
			csp += "frame-src 'self' *; ";
			csp += String.format("worker-src 'self' blob: %s; ", webSocketCoverageRule);
			csp += "img-src 'self' data: https://secure.gravatar.com/; ";
			csp += "style-src 'self' 'unsafe-inline'";
			response.getHeaders().putSingle("Content-Security-Policy", csp);
		}

		response.getHeaders().putSingle("X-XSS-Protection", "1; mode=block");
	}

	/** Marks the given inline script code as allowed by adding its CSP hash to the response. */
	public static void allowScript(Response.ResponseBuilder builder, String allowedScriptCode)
			throws NoSuchAlgorithmException {
		builder.header(ALLOWED_SCRIPT_HASH_HEADER, generateCSPHash(allowedScriptCode));
	}

	/**
	 * The result is the quoted CSP source form, e.g. 'sha256-<base64>' for the UTF-8 bytes of the
	 * script. A SHA-256 digest is 32 bytes, giving 44 Base64 characters, so the MIME encoder never
	 * reaches its 76-character line break.
	 */
	private static String generateCSPHash(String content) throws NoSuchAlgorithmException {
		byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
		MessageDigest digestInstance = MessageDigest.getInstance("SHA-256");
		byte[] digestBytes = digestInstance.digest(bytes);
		String rawHash = Base64.getMimeEncoder().encodeToString(digestBytes);
		return String.format("'sha256-%s'", rawHash);
	}

	/**
	 * Returns the script hashes passed in the allowed script hash header, separated by spaces, and
	 * removes that header from the response.
	 */
	private static String getAdditionalHash(ContainerResponseContext responseContext) {
		List<String> headers = responseContext.getStringHeaders().get(ALLOWED_SCRIPT_HASH_HEADER);
		if (headers == null) {
			return "";
		}
		// Removing the header keeps the internal hash transport header from reaching the browser;
		// it is only read here, so it must be dropped before the response is sent.
		responseContext.getHeaders().remove(ALLOWED_SCRIPT_HASH_HEADER);
		return String.join(" ", headers);
	}
}
