package com.melnevo.service.framework.impl.security;

import com.melnevo.core.config.MelnevoSystemProperties;
import com.melnevo.service.framework.impl.cache.ServerCacheInterceptor;

import jakarta.annotation.Priority;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerResponseContext;
import jakarta.ws.rs.container.ContainerResponseFilter;
import jakarta.ws.rs.ext.Provider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumMap;
import java.util.List;

import org.solmerio.engine.core.configuration.EFeatureToggle;

/**
 * Sets HTTP headers related to security, i.e. Content Security Policy, etc.
 */
@Priority(3000)
@Provider
public class SecuritySettingsHeaderFilter implements ContainerResponseFilter {

	/** Referrer policy for headers which should be applied to all resources. */
	private static final String REFERRER_POLICY = System.getProperty("com.melnevo.server.referrer-policy",
			"same-origin");

	/** Override this system property if you need to configure the CSP frame-ancestors header to embed Melnevo in other pages. */
	private static final String CSP_FRAME_ANCESTORS_SETTING = System.getProperty(
			"com.melnevo.server.csp-frame-ancestors",
			"'self' https://dev.azure.com https://extension-publisher.example https://*.visualstudio.com");

	@Override
	public void filter(ContainerRequestContext request, ContainerResponseContext response) {
		// Replayed cached responses already carry these headers, so returning early keeps them
		// from being added twice.
		if (ServerCacheInterceptor.isCachedResponse(request)) {
			// The headers were already added to the original response.
			return;
		}

		response.getHeaders().putSingle("X-Content-Type-Options", "nosniff");
		response.getHeaders().putSingle("Referrer-Policy", REFERRER_POLICY);

		if (EFeatureToggle.isInUiDevServerMode()) {
			response.getHeaders().putSingle("Access-Control-Allow-Origin", "http://localhost:9090");
		}
		// The CSP header is built per response because script-src depends on a header the resource
		// may have set on this response.
		appendCspHeader(response);

		response.getHeaders().putSingle("X-XSS-Protection", "1; mode=block");
	}

	/**
	 * Builds and sets the Content-Security-Policy header.
	 *
	 * style-src has 'unsafe-inline' set, which allows any inline style.
	 */
	private static void appendCspHeader(ContainerResponseContext response) {
		SecuritySettingsHeaderFilter.CspBuilder cspBuilder =
				new SecuritySettingsHeaderFilter.CspBuilder()
						.add(ECspDirective.DEFAULT_SRC, CspBuilder.SELF)
						.add(ECspDirective.CONNECT_SRC, CspBuilder.SELF)
						.add(ECspDirective.SCRIPT_SRC, CspBuilder.SELF, getAdditionalHash(response))
						.add(ECspDirective.FONT_SRC, CspBuilder.SELF, CspBuilder.DATA)
						.add(ECspDirective.FRAME_SRC, CspBuilder.SELF, "*")
						.add(ECspDirective.WORKER_SRC, CspBuilder.SELF, CspBuilder.BLOB)
						.add(ECspDirective.IMG_SRC, CspBuilder.SELF, CspBuilder.DATA)
						.add(ECspDirective.STYLE_SRC, CspBuilder.SELF, CspBuilder.UNSAFE_INLINE)
						// Frames of these hosts can embed the ui
						.add(ECspDirective.FRAME_ANCESTORS, CSP_FRAME_ANCESTORS_SETTING);
		if (EFeatureToggle.isInUiDevServerMode()) {
			// Allow the UI dev server, addressed both by host name and by IP address
			cspBuilder.add(List.of(ECspDirective.SCRIPT_SRC, ECspDirective.CONNECT_SRC),
					"http://localhost:9090/",
					"http://127.0.0.1:9090/",
					"ws://localhost:9090/",
					"ws://127.0.0.1:9090/",
					CspBuilder.UNSAFE_INLINE
			);
		} else {
			// Hash of the one inline script allowed outside of dev server mode
			cspBuilder.add(ECspDirective.SCRIPT_SRC, "'sha256-3rMeRozBZInpdDjEZ5gzQxveZr+JqCzrmwXyxW8gOGo='");
		}
		// Coverage collection needs plain ws: connections, and workers and scripts loaded from
		// them.
		if ("true".equals(System.getenv("COLLECT_COVERAGE_VIA_JS_PROFILER"))) {
			cspBuilder.add(List.of(ECspDirective.CONNECT_SRC, ECspDirective.SCRIPT_SRC, ECspDirective.WORKER_SRC), "ws:");
		}
		if (MelnevoSystemProperties.HUBSPOT_CHAT_PORTAL_ID.getValue().isPresent()) {
			// allow the hubspot/usemessages libraries
			cspBuilder.add(ECspDirective.SCRIPT_SRC, "https://*.hs-scripts.com/", "https://*.hs-banner.com/", "https://*.hs-analytics.net/", "https://*.usemessages.com/")
					.add(ECspDirective.CONNECT_SRC, "https://*.hubspot.com/")
					.add(ECspDirective.IMG_SRC, "https://*.hubspot.com/");
		}
		if (EFeatureToggle.ENABLE_DEV_MODE.isEnabled()) {
			cspBuilder.add(ECspDirective.IMG_SRC, "https://*.githubusercontent.com/");
			cspBuilder.add(ECspDirective.IMG_SRC, "https://*.wikimedia.org/");
		}
		// putSingle replaces any Content-Security-Policy value set earlier, so this filter's
		// policy always wins.
		response.getHeaders().putSingle("Content-Security-Policy", cspBuilder.toString());
	}

	/**
	 * Returns the additional script hashes that can be used to add inline scripts.
	 * These are taken from a custom response header, which is removed afterwards.
	 */
	private static String getAdditionalHash(ContainerResponseContext responseContext) {
		// take the custom header added to the response and convert it to a valid CSP script-src header
		List<String> additionalHeader = responseContext.getStringHeaders().get("X-ALLOWED-CSP-SCRIPT-HASH");
		// With no hash header, an empty string is added to script-src; toString then emits a
		// double space but no extra source.
		if (additionalHeader == null) {
			return "";
		}
		// The internal header is removed so it never reaches the client; several values are joined
		// into one space-separated source list.
		responseContext.getHeaders().remove("X-ALLOWED-CSP-SCRIPT-HASH");
		return String.join(" ", additionalHeader);
	}

	enum ECspDirective {
		DEFAULT_SRC,
		CONNECT_SRC,
		SCRIPT_SRC,
		FONT_SRC,
		FRAME_SRC,
		WORKER_SRC,
		IMG_SRC,
		STYLE_SRC,
		FRAME_ANCESTORS;

		@Override
		public String toString() {
			// Maps constant names to CSP directive names, e.g. FRAME_ANCESTORS becomes
			// "frame-ancestors".
			return name().toLowerCase().replace('_', '-');
		}
	}

	/**
	 * Collects sources per directive; repeated add calls append rather than replace, so duplicates
	 * are kept as given.
	 */
	static class CspBuilder {

		/** Permits content loaded from the Melnevo server. */
		public static final String SELF = "'self'";

		public static final String UNSAFE_INLINE = "'unsafe-inline'";

		public static final String DATA = "data:";

		public static final String BLOB = "blob:";

		private final EnumMap<ECspDirective, List<String>> directives = new EnumMap<>(ECspDirective.class);

		public CspBuilder add(ECspDirective directive, String... sources) {
			directives.computeIfAbsent(directive, x -> new ArrayList<>()).addAll(Arrays.asList(sources));
			return this;
		}

		/**
		 * Adds the same sources to each directive in the collection.
		 */
		public CspBuilder add(Collection<ECspDirective> directives, String... sources) {
			directives.forEach(directive -> add(directive, sources));
			return this;
		}

		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			// Output follows enum declaration order, not insertion order, so the header is stable
			// regardless of how add was called.
			for (SecuritySettingsHeaderFilter.ECspDirective directive : SecuritySettingsHeaderFilter.ECspDirective.values()) {
				List<String> sources = directives.get(directive);
				// Directives without sources are omitted entirely instead of being emitted empty.
				if (sources != null && !sources.isEmpty()) {
					builder.append(directive);
					sources.forEach(source -> builder.append(' ').append(source));
					builder.append("; ");
				}
			}
			// trim drops the trailing space after the last "; ", e.g. "default-src 'self'; img-src
			// 'self' data:;".
			return builder.toString().trim();
		}
	}
}
